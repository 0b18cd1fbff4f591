/*
 * An Activity subclass with no members or overridden lifecycle methods of its own.
 */
package com.quaderen.easysense;

import android.app.Activity;

public class HomeActivity 
extends Activity 
{
}
