/*
 * Activity opened by tapping the sync notification; it adds nothing to BaseActivity.
 */
package io.dorvetra.konto;

import base.BaseActivity;

public final class MainActivity extends BaseActivity {
}
