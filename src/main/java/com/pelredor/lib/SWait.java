/*
 * Full-screen translucent wait dialog with three looks driven by its layout views. After creation
 * it shows only the image. configureForBlank hides every view, and setTxt shows a message with its
 * progress bar while hiding the main text and the second progress bar and fading the image.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lk.szrus.R;

class SWait extends Dialog {
	
	public SWait(Activity av)
	{
		super(av, R.style.Translucent_NoTitle);
		this.setOwnerActivity(av);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			// Called before setContentView, which Android requires for window features.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.wait);
			ImageView view = (ImageView)findViewById(R.id.n_imageView);
			if(view != null)
			{
				// setAlpha needs Honeycomb; older releases fall back to visibility.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					view.setAlpha(1.0f);
				}else{
					view.setVisibility(View.VISIBLE);
				}
			}
			TextView txtview = (TextView)findViewById(R.id.textView);
			txtview.setVisibility(View.INVISIBLE);
			ProgressBar progress = (ProgressBar)findViewById(R.id.progressBar);
			progress.setVisibility(View.INVISIBLE);
		} catch(Exception e) {
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		}
	}
	
	public void configureForBlank() {
		try{
			TextView txtview = (TextView)findViewById(R.id.textView);
			// Each view is checked for null, so a layout missing one of them is skipped rather
			// than failing.
			if(txtview != null) {
				txtview.setVisibility(View.INVISIBLE);
			}

			TextView mtxtview = (TextView)findViewById(R.id.n_mainTxt);
			if(mtxtview != null) {
				mtxtview.setVisibility(View.INVISIBLE);
			}

			ProgressBar progress = (ProgressBar)findViewById(R.id.progressBar);
			if(progress != null) {
				progress.setVisibility(View.INVISIBLE);
			}

			ProgressBar progress_p = (ProgressBar)findViewById(R.id.n_process);
			if(progress_p != null) {
				progress_p.setVisibility(View.INVISIBLE);
			}

			ImageView im = (ImageView)findViewById(R.id.n_imageView);
			if(im != null) {
				im.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Views here are not null-checked, so a missing view throws; the exception is printed and the
	 * remaining steps are skipped.
	 */
	public void setTxt(String str) {
		try{
			TextView txtview = (TextView)findViewById(R.id.textView);
			txtview.setVisibility(View.VISIBLE);
			ProgressBar progress = (ProgressBar)findViewById(R.id.progressBar);
			progress.setVisibility(View.VISIBLE);
			txtview.setText(str);

			TextView mtxtview = (TextView)findViewById(R.id.n_mainTxt);
			mtxtview.setVisibility(View.INVISIBLE);
			ProgressBar progress_p = (ProgressBar)findViewById(R.id.n_process);
			progress_p.setVisibility(View.INVISIBLE);

			ImageView view = (ImageView)findViewById(R.id.n_imageView);
			if(view != null){
				// Below Honeycomb the image is hidden; from Honeycomb on it is dimmed to 30%
				// opacity instead.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					view.setVisibility(View.INVISIBLE);
				}
				else
				{
					view.setAlpha(0.3f);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
}
