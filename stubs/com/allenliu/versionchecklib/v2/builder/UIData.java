/* Stand-in for the update checker's dialog content (see AllenVersionChecker). */
package com.allenliu.versionchecklib.v2.builder;

public class UIData {
}
