package com.lf.commons.model;

/**
 * A resource file of an application, cached by id in the application model.
 */
public interface ResourceFile
{
}
