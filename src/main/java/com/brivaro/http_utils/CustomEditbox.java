/*
 * A compound input field that inflates a title, a text box and a right-side image into this frame,
 * and wires them together. Constructors call initUI, which adds the inflated layout, caches its
 * child views and attaches a text watcher. On each text change the watcher shows the image when
 * there is text and hides it when there is none, and tapping the image empties the text. Callers
 * read the child views through the getters and can check for empty input before submitting.
 */
package com.brivaro.http_utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.one.R;
import com.rennemex.utils.Helper;

@SuppressLint("NewApi")
public class CustomEditbox extends FrameLayout {

	
	private TextView leftTitle = null;
	private ImageView rightImage = null;
	private EditText editText = null;
	private LinearLayout editboxView = null;
	private Context ctx;
	private int visible = View.GONE;
	
	public CustomEditbox(Context context) {
		super(context);
		initUI();
	}

	public CustomEditbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI();
	}

	public CustomEditbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initUI();
	}
	
	/**
	 * Order matters here: findView only finds the children after addView has attached the inflated
	 * layout, and setSearchText needs editText to be set.
	 */
	private void initUI() {
		ctx = getContext();
		View view = LayoutInflater.from(ctx).inflate(R.layout.editbox_view, null);
		addView(view);
		findView();
		setSearchText();
	}

	private void findView() {
		rightImage = (ImageView)findViewById(R.id.rightImage);
		leftTitle = (TextView)findViewById(R.id.leftTitle);
		editText = (EditText)findViewById(R.id.editText);
	}
	
	private void setSearchText() {
		editText.addTextChangedListener(new TextWatcher(){
			  
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            	Helper.showLog("CustomEditbox", "在文档改变之前");
            }  
             
            @Override  
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            	// Any change that leaves no characters hides the clear image, and one or more
            	// characters, even spaces, shows it.
            	if (s.toString().equals("")) {
            		visible = View.GONE;
            	} else {
            		visible = View.VISIBLE;
            	}
            	setCloseBtn();
            }  
             
            @Override  
            public void afterTextChanged(Editable s) {
            	Helper.showLog("CustomEditbox", "在文档改变之后");
            }  
              
        });
	}
	
	/**
	 * Each time the image becomes visible a new click listener replaces the previous one.
	 */
	private void setCloseBtn() {
		rightImage.setVisibility(visible);
		if (visible == View.VISIBLE) {
			rightImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the text fires onTextChanged again with an empty string, which
					// hides this image.
					editText.setText("");
				}
			});
		}
	}
	
	/**
	 * Inflates its own separate copy of the layout, which is not the one attached to this frame,
	 * and reuses that copy on later calls.
	 */
	public LinearLayout getEditboxView() {
		if (editboxView == null) {
			editboxView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.editbox_view, null);
		}
		return editboxView;
	}
	
	/**
	 * The constructors already fill this field, so the lazy lookup in the detached copy runs only
	 * if it is null.
	 */
	public TextView getLeftTitle() {
		if (leftTitle == null) {
			leftTitle = (TextView) getEditboxView().findViewById(R.id.leftTitle);
		}
		return leftTitle; 
	}
	
	public ImageView getRightImage() {
		if (rightImage == null) {
			rightImage = (ImageView) getEditboxView().findViewById(R.id.rightImage);
		}
		return rightImage;
	}
	
	public EditText getInputInfo() {
		if (editText == null) {
			editText = (EditText) getEditboxView().findViewById(R.id.editText);
		}
		return editText;
	}
	
	/**
	 * Trims the text first, so input of "  " counts as empty and shows the toast.
	 */
	public void toastIfInputEmpty(String toastText) {
		if (editText.getText().toString().trim().equals("")) {
			Helper.showToast(ctx, toastText);
		}
		
	}
}
