// Stands in for the first-commit Calendar screen while pom.xml leaves it out of the build; javac
// reads this only then (it is on the -sourcepath, and a compiled Calendar.java takes its place).
package com.talredex.Mirivex.Calendar.Activity;

public class Calendar extends android.app.Activity {
}
