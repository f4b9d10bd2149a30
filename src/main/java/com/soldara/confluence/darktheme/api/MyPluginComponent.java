/*
 * Declares a one-method interface that returns a name as a string.
 */
package com.soldara.confluence.darktheme.api;

public interface MyPluginComponent
{
    String getName();
}
