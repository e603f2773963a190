package jp.co.norvitra.BNGI0227.nativeplugin;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
