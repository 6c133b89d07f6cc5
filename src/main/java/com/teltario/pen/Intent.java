/*
 * Empty public class in the pen package with no members.
 */
package com.teltario.pen;

public class Intent
{
}
