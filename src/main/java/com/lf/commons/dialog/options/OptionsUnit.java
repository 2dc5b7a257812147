package com.lf.commons.dialog.options;

/**
 * A unit of an application's options dialog, cached by id in the application model.
 */
public interface OptionsUnit
{
}
