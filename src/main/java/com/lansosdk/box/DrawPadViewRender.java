/*
 * A DrawPadRenderer that only passes the context and pad size on to its parent.
 */
package com.lansosdk.box;

import android.content.Context;

public class DrawPadViewRender extends DrawPadRenderer {


	public DrawPadViewRender(Context context,int width,int height) {
		super(context,width,height);
	}

}
