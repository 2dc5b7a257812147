package com.lf.commons.i18n.spi;

import com.lf.commons.i18n.Locale;

/**
 * Supplies the locale used to resolve internationalized messages.
 */
public interface Localization
 {
  /**
   * @return The selected locale in which internationalized messages are provided.
   */
  public Locale getLocale();
 }
