package com.evretec.text.message.sounds;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {

	@Override
	public final void a(f_2 builder) {
		// ARGB_8888 uses four bytes per pixel and keeps an alpha channel.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
