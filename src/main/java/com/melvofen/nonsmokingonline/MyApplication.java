/*
 * Application subclass that only inherits multidex support from MultiDexApplication.
 */
package com.melvofen.nonsmokingonline;

import androidx.multidex.MultiDexApplication;

public class MyApplication extends MultiDexApplication {

}
