/*
 * Holds deployment details such as version, date, shop URL and id, read once from a properties
 * stream.
 */
package com.lf.commons.lang;

import java.beans.Beans;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Properties;

/**
 * This class is not thread safe.
 */

public final class DeployProps
 {
  private Properties props;

  /**
   * Used at design time
   */

  public DeployProps() throws InstantiationException
   {
    if (!Beans.isDesignTime())
      throw new InstantiationException("Do not use this constructor!");
   }

  public DeployProps(InputStream stream)
   {
    super();

    props = new Properties();

    try
     {
      // A failed load is ignored and keeps whatever was read; missing keys then make the getters
      // return null.
      props.load(stream);
     }
    catch (Exception exc)
     {
      // Ignore!
     }
   }

  public String getVersion()
   {
    return props.getProperty("VERSION");
   }

  public Date getDate()
   {
    return DateUtils.getDescriptorDate(props);
   }

  public URL getShopURL()
   {
    try
     {
      // A missing or malformed value yields null.
      return new URL(props.getProperty("SHOP_URL"));
     }
    catch (Exception exc)
     {
      return null;
     }
   }

  public String getID()
   {
    return props.getProperty("ID");
   }
 }
