/*
 * Empty abstract base for auth activities; it adds nothing to CoreActivity.
 */
package com.auth.base;

import com.core.base.CoreActivity;

public abstract class BaseActivity extends CoreActivity {

}
