package com.app.funsnap.base;

import android.app.Application;

public class MyApplication extends Application {
}
