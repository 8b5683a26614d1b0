// Stands in for the first-commit Bulletins screen while pom.xml leaves it out of the build; javac
// reads this only then (it is on the -sourcepath, and a compiled Bulletins.java takes its place).
package com.talredex.Mirivex.Bulletins.Activity;

public class Bulletins extends android.app.Activity {
}
