/*
 * Adapts an array of face names to rows, each showing the name wrapped in face tags and the
 * matching image loaded from the app assets. Rows are recycled through a FaceHolder kept in the
 * view tag.
 */
package com.teltetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetec.activity.R;
import com.teltetec.util.BitmapUtils;

public class FaceAdapter extends BaseAdapter{

	private String[] faceNames;
	private Context context;
	
	public FaceAdapter(Context context, String[] faceNames){
		this.context = context;
		this.faceNames = faceNames;
	}
	
	public int getCount() {
		return this.faceNames.length;
	}

	
	public Object getItem(int position) {
		return this.faceNames[position];
	}

	
	public long getItemId(int position) {
		return position;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		FaceHolder holder = null;
		String item = (String) getItem(position);
		
		if (convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.chat_face, null);
			holder = new FaceHolder();
			holder.faceImage = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.faceText = (TextView) convertView.findViewById(R.id.textView1);
			convertView.setTag(holder);
		}else{
			holder = (FaceHolder) convertView.getTag();
		}
		
		// For a name "smile" the text is "[FACE]smile[/FACE]" and the asset path is
		// "face/default/smile.png"; the bitmap is loaded again on every bind.
		holder.faceText.setText("[FACE]"+item+"[/FACE]");
		holder.faceImage.setImageBitmap(BitmapUtils.loadAssetBitmap(context, "face/default/"+item+".png"));
		return convertView;
	}
	
	
	/**
	 * Holder kept in the view tag so recycled rows skip findViewById.
	 */
	class FaceHolder{
		ImageView faceImage;
		TextView faceText;
	}

}
