/*
 * Carries one news item as public fields: text, publish status and times, an optional link, and
 * read and delivery counters.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * DTO class representing user news.
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NewsInfo implements Serializable {

  public long id;
  public String caption;
  public String content;
  public String publishStatus;
  public Date unPublishTime;
  public Date publishTime;
  public String linkUrl;
  public String linkDescription;
  public NewsCounts counts;

  /**
   * NewsCounts is an inner, non-static class, so each instance belongs to an enclosing NewsInfo.
   */
  public class NewsCounts implements Serializable {
    public long readCount;
    public long deliveryCount;
    public boolean read;
  }

}
