// Stands in for the first-commit URLWebViewAPI screen while pom.xml leaves it out of the build; javac
// reads this only then (it is on the -sourcepath, and a compiled URLWebViewAPI.java takes its place).
package com.talredex.Mirivex.WebView.Activity;

public class URLWebViewAPI extends android.app.Activity {
}
