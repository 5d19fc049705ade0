package com.ixvedex.droidvpn;

//
// Wrapper for build config constants
//
public final class BuildConfig { 
	public static final boolean DEBUG = true;
}
