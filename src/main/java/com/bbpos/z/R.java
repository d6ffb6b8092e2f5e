package com.bbpos.z;

public final class R {
	static {
		System.loadLibrary("pos");
	}


	public final native int a();

	public final native int a(int first, int second);

	public final native int a(String arg, int len);

	public final native int b();
}
