/*
 * Shows long toasts for text or a string resource supplied by the caller, or for a map-service
 * result code turned into a Chinese message. For result codes, showerror matches the code against
 * the AMapException constants. It throws an AMapException carrying the matching message and
 * catches it in the same method to display that message. Codes with no case get a generic failure
 * text with the number appended. No state is kept, so the methods may be called in any order.
 */
package com.jalnotix.android.gaode.util;

import android.content.Context;
import android.widget.Toast;

import com.amap.api.services.core.AMapException;

public class ToastUtil {
	/**
	 * Shows the caller's text as is, for Toast.LENGTH_LONG.
	 */
	public static void show(Context context, String info){
		Toast.makeText(context, info, Toast.LENGTH_LONG).show();
	}
	/**
	 * The int is read as a string resource id, not as a value to print: Toast.makeText looks the
	 * text up in resources, so passing a result code here would throw Resources.NotFoundException
	 * instead of showing it; codes belong in showerror.
	 */
	public static void show(Context context, int info){
		Toast.makeText(context, info, Toast.LENGTH_LONG).show();
	}
	/**
	 * Only rCode selects the text, and context is used just to build the toast; a matched or
	 * unmatched code ends in one toast, shown either by the default branch or by the catch block.
	 */
	public static void showerror(Context context, int rCode) {
		// The throw-and-catch pattern routes the message of every matched case through the single
		// toast call in the catch block, so supporting a new code needs only a new case with its
		// throw.
		try {
			// Each case ends in a throw, so no case falls through or needs a break; the labels are
			// compile-time constants, and two labels with the same value would not compile.
			switch (rCode) {
			case AMapException.CODE_AMAP_SIGNATURE_ERROR:
				throw new AMapException("用户签名未通过");
			case AMapException.CODE_AMAP_INVALID_USER_KEY:
				throw new AMapException("用户key不正确或过期");
			case AMapException.CODE_AMAP_SERVICE_NOT_AVAILBALE:
				throw new AMapException("请求服务不存在");
			case AMapException.CODE_AMAP_DAILY_QUERY_OVER_LIMIT:
				throw new AMapException("访问已超出日访问量");
			case AMapException.CODE_AMAP_ACCESS_TOO_FREQUENT:
				throw new AMapException("用户访问过于频繁");
			case AMapException.CODE_AMAP_INVALID_USER_IP:
				throw new AMapException("用户IP无效");
			case AMapException.CODE_AMAP_INVALID_USER_DOMAIN:
				throw new AMapException("用户域名无效");
			case AMapException.CODE_AMAP_INVALID_USER_SCODE:
				throw new AMapException("用户MD5安全码未通过");
			case AMapException.CODE_AMAP_USERKEY_PLAT_NOMATCH:
				throw new AMapException("请求key与绑定平台不符");
			case AMapException.CODE_AMAP_IP_QUERY_OVER_LIMIT:
				throw new AMapException("IP访问超限");
			case AMapException.CODE_AMAP_NOT_SUPPORT_HTTPS:
				throw new AMapException("服务不支持https请求");
			case AMapException.CODE_AMAP_INSUFFICIENT_PRIVILEGES:
				throw new AMapException("权限不足，服务请求被拒绝");
			case AMapException.CODE_AMAP_USER_KEY_RECYCLED:
				throw new AMapException("开发者删除了key，key被删除后无法正常使用");
			case AMapException.CODE_AMAP_ENGINE_RESPONSE_ERROR:
				throw new AMapException("请求服务响应错误");
			case AMapException.CODE_AMAP_ENGINE_RESPONSE_DATA_ERROR:
				throw new AMapException("引擎返回数据异常");
			case AMapException.CODE_AMAP_ENGINE_CONNECT_TIMEOUT:
				throw new AMapException("服务端请求链接超时");
			case AMapException.CODE_AMAP_ENGINE_RETURN_TIMEOUT:
				throw new AMapException("读取服务结果超时");
			case AMapException.CODE_AMAP_SERVICE_INVALID_PARAMS:
				throw new AMapException("请求参数非法");
			case AMapException.CODE_AMAP_SERVICE_MISSING_REQUIRED_PARAMS:
				throw new AMapException("缺少必填参数");
			case AMapException.CODE_AMAP_SERVICE_ILLEGAL_REQUEST:
				throw new AMapException("请求协议非法");
			case AMapException.CODE_AMAP_SERVICE_UNKNOWN_ERROR:
				throw new AMapException("其他未知错误");
			case AMapException.CODE_AMAP_CLIENT_ERRORCODE_MISSSING:
				throw new AMapException("没有对应的错误");
			case AMapException.CODE_AMAP_CLIENT_ERROR_PROTOCOL:
				throw new AMapException("协议解析错误 - ProtocolException");
			case AMapException.CODE_AMAP_CLIENT_SOCKET_TIMEOUT_EXCEPTION:
				throw new AMapException("socket 连接超时 - SocketTimeoutException");
			case AMapException.CODE_AMAP_CLIENT_URL_EXCEPTION:
				throw new AMapException("url异常 - MalformedURLException");
			case AMapException.CODE_AMAP_CLIENT_UNKNOWHOST_EXCEPTION:
				throw new AMapException("未知主机 - UnKnowHostException");
			case AMapException.CODE_AMAP_CLIENT_NETWORK_EXCEPTION:
				throw new AMapException("http或socket连接失败 - ConnectionException");
			case AMapException.CODE_AMAP_CLIENT_UNKNOWN_ERROR:
				throw new AMapException("未知错误");
			case AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER:
				throw new AMapException("无效的参数 - IllegalArgumentException");
			case AMapException.CODE_AMAP_CLIENT_IO_EXCEPTION:
				throw new AMapException("IO 操作异常 - IOException");
			case AMapException.CODE_AMAP_CLIENT_NULLPOINT_EXCEPTION:
				throw new AMapException("空指针异常 - NullPointException");
			case AMapException.CODE_AMAP_SERVICE_TABLEID_NOT_EXIST:
				throw new AMapException("tableID格式不正确不存在");
			case AMapException.CODE_AMAP_ID_NOT_EXIST:
				throw new AMapException("ID不存在");
			case AMapException.CODE_AMAP_SERVICE_MAINTENANCE:
				throw new AMapException("服务器维护中");
			case AMapException.CODE_AMAP_ENGINE_TABLEID_NOT_EXIST:
				throw new AMapException("key对应的tableID不存在");
			case AMapException.CODE_AMAP_NEARBY_INVALID_USERID:
				throw new AMapException("找不到对应的userid信息,请检查您提供的userid是否存在");
			case AMapException.CODE_AMAP_NEARBY_KEY_NOT_BIND:
				throw new AMapException("App key未开通“附近”功能,请注册附近KEY");
			case AMapException.CODE_AMAP_CLIENT_UPLOADAUTO_STARTED_ERROR:
				throw new AMapException("已开启自动上传");
			case AMapException.CODE_AMAP_CLIENT_USERID_ILLEGAL:
				throw new AMapException("USERID非法");
			case AMapException.CODE_AMAP_CLIENT_NEARBY_NULL_RESULT:
				throw new AMapException("NearbyInfo对象为空");
			case AMapException.CODE_AMAP_CLIENT_UPLOAD_TOO_FREQUENT:
				throw new AMapException("两次单次上传的间隔低于7秒");
			case AMapException.CODE_AMAP_CLIENT_UPLOAD_LOCATION_ERROR:
				throw new AMapException("Point为空，或与前次上传的相同");
			case AMapException.CODE_AMAP_ROUTE_OUT_OF_SERVICE:
				throw new AMapException("规划点（包括起点、终点、途经点）不在中国陆地范围内");
			case AMapException.CODE_AMAP_ROUTE_NO_ROADS_NEARBY:
				throw new AMapException("规划点（起点、终点、途经点）附近搜不到路");
			case AMapException.CODE_AMAP_ROUTE_FAIL:
				throw new AMapException("路线计算失败，通常是由于道路连通关系导致");
			case AMapException.CODE_AMAP_OVER_DIRECTION_RANGE:
				throw new AMapException("起点终点距离过长");
			// The literal 4000 is compared the same way as the named constants and gets its own
			// message.
			case 4000:
				throw new AMapException("短串分享认证失败");
			case AMapException.CODE_AMAP_SHARE_FAILURE:
				throw new AMapException("短串请求失败");
			// Reached for any code matching no case: a code n shows 查询失败： followed by n, so
			// unknown codes still show their number.
			default:
				Toast.makeText(context, "查询失败：" + rCode, Toast.LENGTH_LONG)
						.show();
				break;
			}
		} catch (Exception e) {
			// e.getMessage() is the text given to the AMapException thrown by the matched case,
			// shown for the same long duration as the default branch.
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}


}
