/*
 * Binds an array of CarItem rows to list rows, reusing recycled rows through a CarHolder kept in
 * each row's tag. For each position, getView sets the title, type and odometro text. It then shows
 * either a photo decoded from the item's file path or the item's icon resource. Photos go through
 * _GetScaledImage, which subsamples the file to about 80 pixels wide and then turns it upright
 * using the angle that GetPhotoRotation reads from EXIF.
 */
package com.apps.carmanager.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.apps.carmanager.R;

import java.io.File;
import java.io.IOException;

public class CarAdapter extends ArrayAdapter<CarItem>{

	/**
	 * Must be an Activity, because getView casts it to get the layout inflater.
	 */
	Context context; 
	int layoutResourceId;    
	/**
	 * Read directly by position in getView; it is the same array handed to the superclass.
	 */
	CarItem data[] = null;
	
	public CarAdapter(Context context, int layoutResourceId, CarItem[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		CarHolder holder = null;
        
		// A null convertView means there is no recycled row, so a row is inflated and its child
		// views are looked up once and cached in the holder, letting later reuses skip
		// findViewById.
		if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new CarHolder();
            
            holder.imgIcon = (ImageView)row.findViewById(R.id.imageCar);
            holder.txtTitle = (TextView)row.findViewById(R.id.txtTitleCar);
            holder.txtType = (TextView)row.findViewById(R.id.txtTipoCar);
            holder.txtOdometro = (TextView)row.findViewById(R.id.txtOdometroCar);

            
            row.setTag(holder);
        }
        else
        {
            holder = (CarHolder)row.getTag();
        }
        
        CarItem car = data[position];
        holder.txtTitle.setText(car.title);
        // Each branch sets the scale type because a recycled row keeps whatever the previous item
        // left. A path whose file no longer exists falls back to the icon, just like a null path.
        if (car.image != null) {
        	File fImage = new File(car.image);
	        if(fImage.exists()) {
	        	holder.imgIcon.setScaleType(ScaleType.FIT_CENTER);
	        	holder.imgIcon.setImageBitmap(_GetScaledImage(car.image));
	        }
	        else {
	        	holder.imgIcon.setScaleType(ScaleType.CENTER_INSIDE);
	        	holder.imgIcon.setImageResource(car.icon);
	        }
        } 
        else
        {
        	holder.imgIcon.setScaleType(ScaleType.CENTER_INSIDE);
        	holder.imgIcon.setImageResource(car.icon);
        }
        holder.txtType.setText(car.type);
        holder.txtOdometro.setText(car.odometro);
        
        return row;
	}
	
	private Bitmap _GetScaledImage(String pathImage) {
		// Get the dimensions of the View
		int targetW = 80;  
		
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// This first pass reads only the file header to fill outWidth, without allocating pixels.
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathImage, bmOptions);
		int photoW = bmOptions.outWidth;

		// Determine how much to scale down the image
		int scaleFactor = (photoW/targetW);
		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		// For example, a 1600-pixel-wide photo gives 1600/80 = 20, which the decoder rounds down
		// to a power of two, 16, for a decoded width of 100. Widths under 80 give 0, which the
		// decoder treats as 1.
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap bmp = BitmapFactory.decodeFile(pathImage, bmOptions);
		
		int rotate = GetPhotoRotation (pathImage);
		// The rotation runs on the small decoded bitmap; at 90 or 270 degrees the width and height
		// swap.
		if (rotate > 0) 
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		}
		
		return bmp;
	}
	/**
	 * Maps the EXIF orientation tag to degrees. Tags 6, 8 and 3 give 90, 270 and 180. Any other
	 * tag, a missing tag, a null or missing path, or a read failure gives 0.
	 */
	private int GetPhotoRotation (String photoPath)
	{
		int rotate = 0;
		try {

			if (photoPath == null) return 0;
			
			File imageFile = new File(photoPath);
			if (!imageFile.exists()) return 0; 
			
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION); 

			if ("6".equals(orientation)) {
			    rotate = 90;
			}
			if ("8".equals(orientation)) {
			    rotate = 270;
			}
			if ("3".equals(orientation)) {
			    rotate = 180;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotate;
    }
	
	/**
	 * Cache of one row's child views, stored in the row's tag.
	 */
	static class CarHolder
	{
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtType;
		TextView txtOdometro;
	}
}
