package com.brasalia.meiboyi.activity.add;

import com.brasalia.meiboyi.activity.base.BaseActivity;

// SKELETON (issue 5 fills it)
public class MenuActivity extends BaseActivity {
}
