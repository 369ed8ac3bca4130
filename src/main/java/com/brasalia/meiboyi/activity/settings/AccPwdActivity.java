package com.brasalia.meiboyi.activity.settings;

import com.brasalia.meiboyi.activity.base.BaseActivity;

// SKELETON (issue 5 fills it)
public class AccPwdActivity extends BaseActivity {
}
