/*
 * Decodes image bytes with ImageIO, redraws them onto a fresh RGB or BGR canvas and re-encodes the
 * result as JPEG, to scale by a factor, fit a box, convert format, tile four images into a 2x2
 * grid or fetch from a URL. The methods share no state, and combineImages relies on squareImage to
 * center-crop each tile. Decode and I/O failures come back as return values: null, the untouched
 * input or an unfilled result object, depending on the method.
 */
package com.jalnotix.client.utils;

import com.jalnotix.client.dto.ImageData;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class ImageUtils {
	
	/**
	 * Scales both sides by factor and truncates the result, so a 1000x333 image at 0.5 becomes
	 * 500x166.
	 */
	public static byte[] resizeImage(byte[] origImageData, float factor) {
		
		// on a read/write failure the original data is returned unchanged
		byte[] imageData = origImageData;
		
		if(origImageData == null) return null;
		
		InputStream in = null;
		ByteArrayOutputStream baos = null;
	    try {
	    	in = new ByteArrayInputStream(origImageData);
	        BufferedImage originalImage = ImageIO.read(in);
	        // Bytes that no ImageIO reader recognizes return the input unchanged, just as an
	        // IOException does.
	        if(originalImage == null) return imageData;
	        int newW = (int)((float)originalImage.getWidth() * factor);
	        int newH = (int)((float)originalImage.getHeight() * factor);
	        BufferedImage scaledBI = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);
	        Graphics2D g = scaledBI.createGraphics();
	        // Src copies source pixels instead of blending them over the blank target; the RGB
	        // target keeps no alpha.
	        g.setComposite(AlphaComposite.Src);
	        g.drawImage(originalImage, 0, 0, newW, newH, null);
	        g.dispose();
	        baos = new ByteArrayOutputStream();
	        ImageIO.write(scaledBI, "jpg", baos);
		    imageData = baos.toByteArray();
	    } catch(IOException e) {
	    	
	    } finally {
	    	try {
	    		if(in != null) in.close();
	    		if(baos != null) baos.close();
	    	} catch(IOException e) {
				
			}
	    }
	    return imageData;
	}
	
	/**
	 * Fits the image inside a w by h box while keeping its aspect ratio, and returns both the
	 * sizes and the JPEG bytes in one ImageData.
	 */
	public static ImageData resizeImage(byte[] origImageData, int w, int h) {
		
		if(origImageData == null) return null;
		
		ImageData imageData = new ImageData();
		
		InputStream in = null;
		ByteArrayOutputStream baos = null;
		try {
			
			in = new ByteArrayInputStream(origImageData);
	        BufferedImage originalImage = ImageIO.read(in);
	        // Undecodable bytes, and an IOException from reading or writing, return an ImageData
	        // with no setter called, because all the setters run after the write.
	        if(originalImage == null) return imageData;
	        int origW = originalImage.getWidth();
	        int origH = originalImage.getHeight();
	        
	        float factorW = ((float)origW)/w;
	        float factorH = ((float)origH)/h;
	       
	        // Taking the larger ratio makes the tighter side fit exactly. For example, 800x600
	        // into 200x200 gives ratios 4 and 3, so the factor is 4 and the result is 200x150. A
	        // 100x50 image gives factor 0.5 and is enlarged to 200x100.
	        float factor = (factorW > factorH)?factorW:factorH;
	        
	        int newW = (int)(origW/factor);
	        int newH = (int)(origH/factor);
	        
	        BufferedImage scaledBI = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);
	        Graphics2D g = scaledBI.createGraphics();
	        g.setComposite(AlphaComposite.Src);
	        g.drawImage(originalImage, 0, 0, newW, newH, null);
	        g.dispose();
	        
	        baos = new ByteArrayOutputStream();
	        ImageIO.write(scaledBI, "jpg", baos);
	        imageData.setOriginalWidth(origW);
	        imageData.setOriginalHeight(origH);
	        imageData.setNewWidth(newW);
	        imageData.setNewHeight(newH);
            imageData.setData(baos.toByteArray());
	    } catch(IOException e) {
	    	
	    } finally {
	    	try {
	    		if(in != null) in.close();
	    		if(baos != null) baos.close();
	    	} catch(IOException e) {
				
			}
	    }
	    return imageData;
	}
	
	/**
	 * Returns null for null or undecodable input, and also for an I/O failure after printing the
	 * stack trace.
	 */
	public static byte[] convertImage(byte[] origImageData) {
		
		byte[] imageData = null;
		
		if(origImageData == null) return null;
		
		InputStream in = null;
		ByteArrayOutputStream baos = null;
	    try {
	    	in = new ByteArrayInputStream(origImageData);
	        BufferedImage originalImage = ImageIO.read(in);
	        if(originalImage == null) return null;
	        baos = new ByteArrayOutputStream();
	        
	        BufferedImage rgbImage = new BufferedImage(originalImage.getWidth(), originalImage.getHeight(), BufferedImage.TYPE_INT_RGB);
	        Graphics2D g = rgbImage.createGraphics();
	        // Drawing with the default SrcOver composite leaves transparent source pixels showing
	        // the canvas's initial black, and the JPEG gets no alpha.
	        g.drawImage(originalImage, 0, 0, null);
	        g.dispose();
	        ImageIO.write(rgbImage, "jpg", baos);
		    imageData = baos.toByteArray();
	    } catch(IOException e) {
	    	e.printStackTrace();
	    } finally {
	    	try {
	    		if(in != null) in.close();
	    		if(baos != null) baos.close();
	    	} catch(IOException e) {
				
			}
	    }
	    return imageData;
	}
	
	/**
	 * Center-crops each of the four images to a square and stretches it into one quadrant of the
	 * output.
	 */
	public static byte[] combineImages(byte[] imageTopLeft, byte[] imageTopRight, byte[] imageBottomLeft, byte[] imageBottomRight, 
			int finalWidth, int finalHeight) {
		ByteArrayInputStream byteArrayInputStream1 = null;
		ByteArrayInputStream byteArrayInputStream2 = null;
		ByteArrayInputStream byteArrayInputStream3 = null;
		ByteArrayInputStream byteArrayInputStream4 = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		
		// The halves are integers, so a 101-pixel width gives 50-pixel quadrants and leaves the
		// last column at the canvas's initial black.
		int combinedWidth = finalWidth/2;
		int combinedHeight = finalHeight/2;
		
		try{
			
			byteArrayInputStream1 = new ByteArrayInputStream(imageTopLeft);
	        BufferedImage imageTL = ImageIO.read(byteArrayInputStream1);
			byteArrayInputStream2 = new ByteArrayInputStream(imageTopRight);
			BufferedImage imageTR = ImageIO.read(byteArrayInputStream2);
			byteArrayInputStream3 = new ByteArrayInputStream(imageBottomLeft);
			BufferedImage imageBL = ImageIO.read(byteArrayInputStream3);
			byteArrayInputStream4 = new ByteArrayInputStream(imageBottomRight);
			BufferedImage imageBR = ImageIO.read(byteArrayInputStream4);
		
		    BufferedImage finalImage = new BufferedImage(finalWidth,finalHeight,BufferedImage.TYPE_3BYTE_BGR);
		    finalImage.createGraphics().drawImage(squareImage(imageTL), 0, 0, combinedWidth, combinedHeight, null);
		    finalImage.createGraphics().drawImage(squareImage(imageTR), combinedWidth, 0, combinedWidth, combinedHeight, null);
		    finalImage.createGraphics().drawImage(squareImage(imageBL), 0, combinedHeight, combinedWidth, combinedHeight, null);
		    finalImage.createGraphics().drawImage(squareImage(imageBR), combinedWidth, combinedHeight, combinedWidth, combinedHeight, null);
		    
		    byteArrayOutputStream = new ByteArrayOutputStream();
		    ImageIO.write(finalImage, "jpg", byteArrayOutputStream);

		    return byteArrayOutputStream.toByteArray();
	    } catch(Exception e) {
	    	return null;
	    } finally {
	    	try {
				if(byteArrayInputStream1!=null) byteArrayInputStream1.close();
				if(byteArrayInputStream2!=null) byteArrayInputStream2.close();
				if(byteArrayInputStream3!=null) byteArrayInputStream3.close();
				if(byteArrayInputStream4!=null) byteArrayInputStream4.close();
	    		if(byteArrayOutputStream!=null) byteArrayOutputStream.close();
	    	} catch(IOException e) {
				
			}
	    }
	}
	
	public static byte[] downloadImage(URL urlImg) {
		byte[] dataImg = null;
		try {
			// ImageIO fetches and decodes the URL content, and non-image content gives null here.
			// The exception that follows, like any other, makes the method return null.
			BufferedImage origImg = ImageIO.read(urlImg);
			BufferedImage rgbImg = new BufferedImage(origImg.getWidth(), origImg.getHeight(), BufferedImage.TYPE_INT_RGB);
			rgbImg.createGraphics().drawImage(origImg, 0, 0, null);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(rgbImg, "jpg", baos);	
			dataImg = baos.toByteArray();
		} catch (Exception e) {
			
		} 
		return dataImg;
	}
	
	/**
	 * The square's side is the shorter dimension: 400x300 gives an x offset of (400-300)/2 = 50
	 * and a 300x300 region, while equal sides take the else branch with offset 0. getSubimage
	 * shares the source's pixel data rather than copying it.
	 */
	private static BufferedImage squareImage(BufferedImage srcImage) {
		int width = srcImage.getWidth();
		int height = srcImage.getHeight();
		
		if(width > height) {
			return srcImage.getSubimage((width-height)/2, 0, height, height);
		} else {
			return srcImage.getSubimage(0, (height-width)/2, width, width);
		}
	}
}
