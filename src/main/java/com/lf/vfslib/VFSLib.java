package com.lf.vfslib;

import com.lf.commons.crypto.PassphraseExtractor;
import com.lf.commons.i18n.Localize;
import com.lf.commons.io.Base64;
import com.lf.commons.io.IOUtils;
import com.lf.commons.lang.DateUtils;
import com.lf.commons.lang.DeployProps;
import com.lf.commons.lang.JavaUtils;
import com.lf.commons.lang.ReflectionUtils;
import com.lf.commons.lang.StringUtils;
import com.lf.vfslib.core.VFSLibSettings;
import com.lf.vfslib.dropbox.DbxFileProvider;
import com.lf.vfslib.gdrive.GDriveFileProvider;
import com.lf.vfslib.s3.S3FileProvider;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.vfs2.impl.DefaultFileSystemManager;

/**
 * VFSLib : Extended functionality for Apache VFS.
 */
public final class VFSLib {

   //====[ Static Attributes ]================================================
   private static VFSLib sharedInstance=null;




   //====[ Instance Attributes ]==============================================
   private   LicenseManager      licenseManager   =null;
   /**
    * This is null until the trial hint has been shown once. After that it holds the
    * StackTraceElement of showTrialHint.
    */
   private   Object              hintObject       =null;

   /**
    * These are the default schemes. Each is used as the VFS URL prefix when its provider is added,
    * and can be changed only to a non-blank value.
    */
   private   String              schemeDropbox    ="dropbox";
   private   String              schemeGoogleDrive="gdrive";
   private   String              schemeAmazonS3   ="s3";




   //====[ Static Methods ]===================================================
   /**
    * Returns the globally shared instance for this library.
    * @return the globally shared instance for this library.
    */
   public static synchronized VFSLib getSharedInstance() {
      // The instance is created lazily on first use. Because the method is synchronized,
      // concurrent first calls still share one instance.
      if (sharedInstance==null) sharedInstance=new VFSLib();
      return sharedInstance;
   }




   //====[ Instance Methods ]==================================================
   /**
    * Constructs a new instance.
    */
   @Localize({
      @Localize.Variable( name="TRIAL_HINT_CLI_SINGLE",  value="You are using an evaluation license (1 day left).\\nIf you find this software useful, please obtain a commercial license.\\nThis message disappears automatically after %timeout% seconds." ),
      @Localize.Variable( name="TRIAL_HINT_CLI_MULTI",   value="You are using an evaluation license (%days% days left).\\nIf you find this software useful, please obtain a commercial license.\\nThis message disappears automatically after %timeout% seconds." ),
      @Localize.Variable( name="TRIAL_HINT_CONTINUE",    value="Continue Evaluation" ),
      @Localize.Variable( name="TRIAL_HINT_BUY",         value="Buy License" ),
      @Localize.Variable( name="TRIAL_HINT_EXIT",        value="Exit" ),
      @Localize.Variable( name="TRIAL_HINT_SINGLE",      value="<html>You are using an evaluation license (1 day left). If you find<br>this software useful, please obtain a commercial license.<br>&nbsp;<p>How would you like to proceed?</html>" ),
      @Localize.Variable( name="TRIAL_HINT_MULTI",       value="<html>You are using an evaluation license (%days% days left). If you find<br>this software useful, please obtain a commercial license.<br>&nbsp;<p>How would you like to proceed?</html>" ),
      @Localize.Variable( name="TRIAL_HINT_TITLE",       value="VFSLib Evaluation License" )
   })
   public VFSLib() {//START_-_VFSLib
   }//END_-_VFSLib




   /**
    * Sets the individual license key.
    *
    * @param licensekey the license key.
    */
   public void setLicenseKey(String licensekey) {//START_-_setLicenseKey
      // A new LicenseManager replaces the old one before loading. After a failed load, the
      // instance holds a manager with no license, and the previously accepted license is gone.
      try {
         licenseManager=new LicenseManager();
         // ISO-8859-1 maps each char from 0 to 255 to exactly one byte. Characters above 255
         // cannot be kept and are replaced.
         ByteArrayInputStream bistream=new ByteArrayInputStream(licensekey.getBytes("ISO-8859-1"));
         boolean success=licenseManager.loadLicense(bistream);
         bistream.close();
         if (success) return;
      } catch (Throwable ex) {
         // Ignore
      }

      // Code above failed...
      VFSLibSettings.logMessage("VFSLIB-0006",Level.SEVERE);
      // Every failure ends here as an IllegalArgumentException, including a null key, a read error
      // and a bad signature, because Throwable is caught above.
      throw new IllegalArgumentException(VFSLibSettings.getUserMessage("VFSLIB-0006"));
   }//END_-_setLicenseKey

   /**
    * Sets the individual license file.
    *
    * @param licensefile the license file
    */
   public void setLicenseFile(File licensefile) {//START_-_setLicenseFile
      try {
         // Read file
         byte[] rawdata=IOUtils.readData(licensefile);

         // Convert to String
         String licensekey=new String(rawdata,"ISO-8859-1");

         // Load the license
         licenseManager=new LicenseManager();
         ByteArrayInputStream bistream=new ByteArrayInputStream(licensekey.getBytes("ISO-8859-1"));
         boolean success=licenseManager.loadLicense(bistream);
         bistream.close();
         if (success) return;
      } catch (Throwable ex) {
         // Ignore
      }

      // Code above failed...
      VFSLibSettings.logMessage("VFSLIB-0011",Level.SEVERE);
      // A missing or unreadable file, or a rejected license, all end in the same exception.
      throw new IllegalArgumentException(VFSLibSettings.getUserMessage("VFSLIB-0011"));
   }//END_-_setLicenseFile

   /**
    * Sets the individual license URL.
    *
    * @param licenseurl the license URL
    */
   public void setLicenseURL(URL licenseurl) {//START_-_setLicenseURL
      try {
         // Read URL
         byte[] rawdata=IOUtils.loadURLData(licenseurl);

         // Convert to String
         String licensekey=new String(rawdata,"ISO-8859-1");

         // Load the license
         licenseManager=new LicenseManager();
         ByteArrayInputStream bistream=new ByteArrayInputStream(licensekey.getBytes("ISO-8859-1"));
         boolean success=licenseManager.loadLicense(bistream);
         bistream.close();
         if (success) return;
      } catch (Throwable ex) {
         // Ignore
      }

      // Code above failed...
      VFSLibSettings.logMessage("VFSLIB-0012",Level.SEVERE);
      // A null URL, a fetch error or a rejected license all end in the same exception.
      throw new IllegalArgumentException(VFSLibSettings.getUserMessage("VFSLIB-0012"));
   }//END_-_setLicenseURL




   /**
    * Sets the URL scheme to be used for VFS Dropbox access.
    *
    * @param scheme      the URL scheme (e.g.: dropbox)
    */
   public void setSchemeDropbox(String scheme) {//START_-_setSchemeDropbox
      // Validate
      if (scheme==null) {
         throw new NullPointerException();
      }

      // Check if empty
      if (scheme.trim().isEmpty()) {
         VFSLibSettings.logMessage("VFSLIB-0013",Level.WARNING);
         throw new IllegalArgumentException(VFSLibSettings.getUserMessage("VFSLIB-0013"));
      }

      // Set scheme
      this.schemeDropbox=scheme;
   }//END_-_setSchemeDropbox

   /**
    * Return the URL scheme to be used for VFS Dropbox access.
    *
    * @return  the URL scheme (e.g.: dropbox)
    */
   public String getSchemeDropbox() {//START_-_getSchemeDropbox
      return schemeDropbox;
   }//END_-_getSchemeDropbox




   /**
    * This method will add the Dropbox VFS-layer/extension to the
    * specified VFS filesystem manager.
    *
    * @param manager     the file system manager that will be extended/modified
    * @param appkey      the application key (from Dropbox Apps platform)
    * @param appsecret   the application secret (from Dropbox Apps platform)
    * @param clientidentifier   the client identifier (i.e.: name of your application or whatever)
    * @param language           the default user language
    *
    * @return the new provider that was added to the file system.
    */
   public DbxFileProvider addProviderDropbox(final DefaultFileSystemManager manager,
                                                                final String appkey, final String appsecret,
                                                                final String clientidentifier, final String language) {//START_-_addProviderDropbox
      // Validate
      if (manager==null) {
         throw new NullPointerException();
      }
      if (appkey==null) {
         throw new NullPointerException();
      }
      if (appsecret==null) {
         throw new NullPointerException();
      }
      if (clientidentifier==null) {
         throw new NullPointerException();
      }
      if (language==null) {
         throw new NullPointerException();
      }

      // Check libs
      if (!checkLibsDropbox()) return null;

      // Create DbxAppInfo
      boolean silent=true;
      // Reflection keeps the Dropbox SDK an optional runtime dependency. The objects created here
      // pass through the null checks of the overload below.
      Object appinfo=ReflectionUtils.newInstance(silent,"com.dropbox.core.DbxAppInfo",
                                                        new Class<?>[]{String.class,String.class},
                                                        appkey,appsecret);

      // Create DbxRequestConfig
      Object reqconfig=ReflectionUtils.newInstance(silent,"com.dropbox.core.DbxRequestConfig",
                                                          new Class<?>[]{String.class,String.class},
                                                          clientidentifier,language);

      // Get the underlying provider
      return addProviderDropbox(manager,appinfo,reqconfig);
   }//END_-_addProviderDropbox

   /**
    * This method will add the Dropbox VFS-layer/extension to the
    * specified VFS filesystem manager.
    *
    * @param manager     the file system manager that will be extended/modified
    * @param appinfo     a new com.dropbox.core.DbxAppInfo instance
    * @param reqconfig   a new com.dropbox.core.DbxRequestConfig instance
    *
    * @return the new provider that was added to the file system.
    */
   public DbxFileProvider addProviderDropbox(final DefaultFileSystemManager manager,
                                                                final Object appinfo, final Object reqconfig) {//START_-_addProviderDropbox
      // Validate
      if (manager==null) {
         throw new NullPointerException();
      }
      if (appinfo==null) {
         throw new NullPointerException();
      }
      if (reqconfig==null) {
         throw new NullPointerException();
      }

      // Check libs
      if (!checkLibsDropbox()) return null;

      // Create file provider
      boolean ok=false;
      DbxFileProvider provider=null;
      try {
         // The provider is built before it is registered. If either step throws, null is returned
         // and nothing is added under the scheme.
         provider=new DbxFileProvider(appinfo,reqconfig,this);
         manager.addProvider(this.schemeDropbox,provider);
         ok=true;
      } catch (Exception e) {
         VFSLibSettings.logMessage("VFSLIB-0017",Level.WARNING);
         System.err.println(VFSLibSettings.getUserMessage("VFSLIB-0017"));
      }

      // Return
      return ok ? provider : null;
   }//END_-_addProviderDropbox

   /**
    * Only ClassNotFoundException and other Exceptions lead to false. The Jackson class is checked
    * because the Dropbox SDK needs it at runtime.
    */
   private static boolean checkLibsDropbox() {//START_-_checkLibsDropbox
      try {
         // Load required classes
         Class.forName("com.dropbox.core.DbxSdkVersion");
         Class.forName("com.fasterxml.jackson.core.Version");

         // Success
         return true;
      } catch (Exception e) {
         VFSLibSettings.logMessage("VFSLIB-0016",Level.WARNING);
         System.err.println(VFSLibSettings.getUserMessage("VFSLIB-0016"));
         return false;
      }
   }//END_-_checkLibsDropbox




   /**
    * Sets the URL scheme to be used for VFS Google Drive access.
    *
    * @param scheme      the URL scheme (e.g.: gdrive)
    */
   public void setSchemeGoogleDrive(String scheme) {//START_-_setSchemeGoogleDrive
      // Validate
      if (scheme==null) {
         throw new NullPointerException();
      }

      // Check if empty
      if (scheme.trim().isEmpty()) {
         VFSLibSettings.logMessage("VFSLIB-0018",Level.WARNING);
         throw new IllegalArgumentException(VFSLibSettings.getUserMessage("VFSLIB-0018"));
      }

      // Set scheme
      this.schemeGoogleDrive=scheme;
   }//END_-_setSchemeGoogleDrive

   /**
    * Return the URL scheme to be used for VFS Google Drive access.
    *
    * @return  the URL scheme (e.g.: gdrive)
    */
   public String getSchemeGoogleDrive() {//START_-_getSchemeGoogleDrive
      return schemeGoogleDrive;
   }//END_-_getSchemeGoogleDrive




   /**
    * This method will add the Google Drive VFS-layer/extension to the
    * specified VFS filesystem manager.
    *
    * @param manager        the file system manager that will be extended/modified
    * @param clientid       the client id (from Google API Console)
    * @param clientsecret   the client secret (from Google API Console)
    * @param appname        the application name (i.e.: name of your application or whatever)
    * @param redirecturi    the redirect URI
    *
    * @return the new provider that was added to the file system.
    */
   public GDriveFileProvider addProviderGoogleDrive(final DefaultFileSystemManager manager,
                                                final String clientid, final String clientsecret,
                                                final String appname, final String redirecturi) {//START_-_addProviderGoogleDrive
      // Validate
      if (manager==null) {
         throw new NullPointerException();
      }
      if (clientid==null) {
         throw new NullPointerException();
      }
      if (clientsecret==null) {
         throw new NullPointerException();
      }
      if (appname==null) {
         throw new NullPointerException();
      }
      if (redirecturi==null) {
         throw new NullPointerException();
      }

      // Check libs
      if (!checkLibsGoogleDrive()) return null;

      // Google API setup
      boolean silent=true;
      // Reflection avoids a compile-time dependency on the Google client libraries.
      // checkLibsGoogleDrive has already confirmed that the classes are present.
      Object httptransport=ReflectionUtils.newInstance(silent,"com.google.api.client.http.javanet.NetHttpTransport",null,new Object[0]);
      Object jsonfactory=ReflectionUtils.newInstance(silent,"com.google.api.client.json.jackson2.JacksonFactory",null,new Object[0]);
      // The full Drive scope is requested, so the flow is authorized for read and write access to
      // the whole drive.
      String[] scopes={"https://www.googleapis.com/auth/drive"};
      Object builder=ReflectionUtils.newInstance("com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow$Builder",silent,
                                                 new String[]{"com.google.api.client.http.HttpTransport",
                                                              "com.google.api.client.json.JsonFactory",
                                                               "java.lang.String",
                                                               "java.lang.String",
                                                               "java.util.Collection"},
                                               httptransport,
                                               jsonfactory,
                                               clientid, clientsecret,
                                               Arrays.asList(scopes)
                                              );
      // "online" asks for access without a refresh token, and "auto" prompts for approval only
      // when needed. The builder must be configured before build is called.
      ReflectionUtils.invoke(silent,builder,"setAccessType",new Class<?>[]{String.class},"online");
      ReflectionUtils.invoke(silent,builder,"setApprovalPrompt",new Class<?>[]{String.class},"auto");
      Object authflow=ReflectionUtils.invoke(silent,builder,"build",null);

      // Get the underlying provider
      return addProviderGoogleDrive(manager,authflow,appname,redirecturi);
   }//END_-_addProviderGoogleDrive

   /**
    * This method will add the Google Drive VFS-layer/extension to the
    * specified VFS filesystem manager.
    *
    * @param manager        the file system manager that will be extended/modified
    * @param authflow       the authorization flow to be used
    * @param appname        the application name (i.e.: name of your application or whatever)
    * @param redirecturi    the redirect URI
    *
    * @return the new provider that was added to the file system.
    */
   public GDriveFileProvider addProviderGoogleDrive(final DefaultFileSystemManager manager,
                                                final Object authflow,
                                                final String appname, final String redirecturi) {//START_-_addProviderGoogleDrive
      // Validate
      if (manager==null) {
         throw new NullPointerException();
      }
      if (authflow==null) {
         throw new NullPointerException();
      }
      if (appname==null) {
         throw new NullPointerException();
      }
      if (redirecturi==null) {
         throw new NullPointerException();
      }

      // Check libs
      if (!checkLibsGoogleDrive()) return null;

      // Create file provider
      boolean ok=false;
      GDriveFileProvider provider=null;
      try {
         provider=new GDriveFileProvider(authflow,appname,redirecturi,this);
         // The Google Drive scheme is read at the time of this call, so setSchemeGoogleDrive must
         // be called first for it to take effect.
         manager.addProvider(schemeGoogleDrive,provider);
         ok=true;
      } catch (Exception e) {
         VFSLibSettings.logMessage("VFSLIB-0019",Level.WARNING);
         System.err.println(VFSLibSettings.getUserMessage("VFSLIB-0019"));
      }

      // Return
      return ok ? provider : null;
   }//END_-_addProviderGoogleDrive

   /**
    * Every class listed must load, otherwise false is returned and the provider is not added.
    */
   private static boolean checkLibsGoogleDrive() {//START_-_checkLibsGoogleDrive
      try {
         // Load required classes
         Class.forName("com.google.api.client.googleapis.GoogleUtils");
         Class.forName("com.google.api.services.drive.Drive");
         Class.forName("com.google.api.client.http.EmptyContent");
         Class.forName("com.google.api.client.json.gson.GsonFactory");
         Class.forName("com.google.api.client.json.jackson2.JacksonFactory");
         Class.forName("com.google.api.client.extensions.jdo.JdoDataStoreFactory");
         Class.forName("com.google.api.client.auth.oauth.OAuthSigner");
         Class.forName("javax.annotation.CheckForNull");

         // Success
         return true;
      } catch (Exception e) {
         VFSLibSettings.logMessage("VFSLIB-0020",Level.WARNING);
         System.err.println(VFSLibSettings.getUserMessage("VFSLIB-0020"));
         return false;
      }
   }//END_-_checkLibsGoogleDrive




   /**
    * Sets the URL scheme to be used for VFS Amazon S3 access.
    *
    * @param scheme      the URL scheme (e.g.: s3)
    */
   public void setSchemeAmazonS3(String scheme) {//START_-_setSchemeAmazonS3
      // Validate
      if (scheme==null) {
         throw new NullPointerException();
      }

      // Check if empty
      if (scheme.trim().isEmpty()) {
         VFSLibSettings.logMessage("VFSLIB-0022",Level.WARNING);
         throw new IllegalArgumentException(VFSLibSettings.getUserMessage("VFSLIB-0022"));
      }

      // Set scheme
      this.schemeAmazonS3=scheme;
   }//END_-_setSchemeAmazonS3

   /**
    * Return the URL scheme to be used for VFS Amazon S3 access.
    *
    * @return  the URL scheme (e.g.: s3)
    */
   public String getSchemeAmazonS3() {//START_-_getSchemeAmazonS3
      return schemeAmazonS3;
   }//END_-_getSchemeAmazonS3




   /**
    * This method will add the Amazon S3 VFS-layer/extension to the
    * specified VFS filesystem manager.
    *
    * @param manager     the file system manager that will be extended/modified
    *
    * @return the new provider that was added to the file system.
    */
   public S3FileProvider addProviderAmazonS3(final DefaultFileSystemManager manager) {//START_-_addProviderAmazonS3
      // Validate
      if (manager==null) {
         throw new NullPointerException();
      }

      // Check libs
      if (!checkLibsAmazonS3()) return null;

      // Create file provider
      boolean ok=false;
      S3FileProvider provider=null;
      try {
         provider=new S3FileProvider(this);
         // The S3 provider is registered under the current S3 scheme. A failure is logged and
         // reported as null.
         manager.addProvider(this.schemeAmazonS3,provider);
         ok=true;
      } catch (Exception e) {
         VFSLibSettings.logMessage("VFSLIB-0023",Level.WARNING);
         System.err.println(VFSLibSettings.getUserMessage("VFSLIB-0023"));
      }

      // Return
      return ok ? provider : null;
   }//END_-_addProviderAmazonS3

   /**
    * Only one marker class from the AWS SDK is probed to detect the library.
    */
   private static boolean checkLibsAmazonS3() {//START_-_checkLibsAmazonS3
      try {
         // Load required classes
         Class.forName("com.amazonaws.services.s3.iterable.S3Versions");

         // Success
         return true;
      } catch (Exception e) {
         VFSLibSettings.logMessage("VFSLIB-0024",Level.WARNING);
         System.err.println(VFSLibSettings.getUserMessage("VFSLIB-0024"));
         return false;
      }
   }//END_-_checkLibsAmazonS3




   private void showTrialHint() {//START_-_showTrialHint
      // Check if this hint has already been shown
      if (hintObject!=null && hintObject instanceof StackTraceElement) {
         if (JavaUtils.getMethod(false).endsWith(
                          ((StackTraceElement)hintObject).getMethodName()+'(' + ')'
                         )) return;
      }

      // Calculate remaining trial days
      int daysleft=licenseManager.calculateTrialDaysLeft();

      // Timeout
      int timeout=15;

      // Handle headless environment
      if (GraphicsEnvironment.isHeadless())
      {
         String text;

         // Choose appropriate string
         if (daysleft==1) {
            text=VFSLibSettings.getUserText(VFSLib.class,"TRIAL_HINT_CLI_SINGLE");
         } else {
            text=VFSLibSettings.getUserText(VFSLib.class,"TRIAL_HINT_CLI_MULTI");
         }

         // Write timeout and remaining days
         text=text.replaceAll("(%timeout%)",String.valueOf(timeout));
         text=text.replaceAll("(%days%)",String.valueOf(daysleft));

         // Print text to the command line
         System.out.println("");
         System.out.println(text);
         System.out.println("");

         // Sleep for the specified amount of time
         try {
            // In headless mode the calling thread is blocked for timeout seconds, which is 15 s.
            // There is no prompt and no way to skip the wait.
            Thread.sleep(timeout*1000);
         } catch (Exception e) {
            // An interrupt ends the wait early. The finally block below still records the hint.
            return;
         } finally {
            StackTraceElement[] trace=Thread.currentThread().getStackTrace();
            // Index 0 of the trace is getStackTrace itself, so index 1 is showTrialHint. It is
            // recorded in finally so that an interrupted sleep still counts as shown.
            hintObject=trace[1]; // Set the current method as the hint object and show it only once
         }
      } else
      {
         // Texts
         String[] buttons=new String[]{
                                       VFSLibSettings.getUserText(VFSLib.class,"TRIAL_HINT_CONTINUE"),
                                       VFSLibSettings.getUserText(VFSLib.class,"TRIAL_HINT_BUY"),
                                       VFSLibSettings.getUserText(VFSLib.class,"TRIAL_HINT_EXIT")
                                      };

         // Icon
         Icon icon=null;
         try {
            // If the icon cannot be loaded, the dialog is shown without one instead of failing.
            icon=new ImageIcon(VFSLib.class.getResource("resource/client_network_32.png"));
         } catch (Exception e) {
            // Ignore
         }

         // Message
         String text;

         // Choose appropriate string
         if (daysleft==1) {
           text=VFSLibSettings.getUserText(VFSLib.class,"TRIAL_HINT_SINGLE");
         } else {
           text=VFSLibSettings.getUserText(VFSLib.class,"TRIAL_HINT_MULTI");
         }

         // Make a beep
         Toolkit.getDefaultToolkit().beep();

         // Show dialog to ask for user confirmation
         int retval=JOptionPane.showOptionDialog(
                                                 null,
                                                 text.replaceAll("(%days%)",String.valueOf(daysleft)),
                                                 VFSLibSettings.getUserText(VFSLib.class,"TRIAL_HINT_TITLE"),
                                                 JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE,icon,buttons,buttons[2]
                                                );
         // The button indexes follow the buttons array: 0 continues, 1 opens the shop URL and then
         // continues, and 2 ends the JVM.
         if (retval==1) {
            String shop=getDeployProps().getShopURL().toString();
            try {
               JavaUtils.browse(shop);
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         } else if (retval==2 || retval==JOptionPane.CLOSED_OPTION) {
            System.exit(0);
         }
         StackTraceElement[] trace=Thread.currentThread().getStackTrace();
         hintObject=trace[1]; // Set the current method as the hint object and show it only once
      }
   }//END_-_showTrialHint

   private DeployProps getDeployProps() {//START_-_getDeployProps
      return VFSLibSettings.getSharedInstance().getDeployProps();
   }//END_-_getDeployProps




   //====[ Static Classes ]====================================================




   //====[ Instance Classes ]=================================================
   @SuppressWarnings("serial")
   private class LicenseProperties extends Properties {

      /**
       * Constructs a new instance.
       */
      public LicenseProperties() {//START_-_LicenseProperties
         // Prepare
         super();
      }//END_-_LicenseProperties

   }




   /**
    * This class holds the embedded config and the accepted license. The license is non-null only
    * after loadLicense succeeds, and every query returns null, false or -1 until then.
    */
   private class LicenseManager {
      /**
       * {@link String}: constant specifying the "evaluation license" id.
       * This is one of the possible return values for
       * {@link VFSLib.LicenseManager#getLicenseType getLicenseType}
       */
      private static final String ID_EVALUATION_LICENSE="Evaluation License";

      /**
       * {@link String}: constant specifying the "single user license" id.
       * This is one of the possible return values for
       * {@link VFSLib.LicenseManager#getLicenseType getLicenseType}
       */
      private static final String ID_SINGLE_USER_LICENSE="Single-User License";

      /**
       * {@link String}: constant specifying the "single machine license" id.
       * This is one of the possible return values for
       * {@link VFSLib.LicenseManager#getLicenseType getLicenseType}
       */
      private static final String ID_SINGLE_MACHINE_LICENSE="Single-Machine License";

      /**
       * {@link String}: constant specifying the "floating license" id.
       * This is one of the possible return values for
       * {@link VFSLib.LicenseManager#getLicenseType getLicenseType}
       */
      private static final String ID_FLOATING_LICENSE="Floating License";

      /**
       * {@link String}: constant specifying the "site license" id.
       * This is one of the possible return values for
       * {@link VFSLib.LicenseManager#getLicenseType getLicenseType}
       */
      private static final String ID_SITE_LICENSE="Site License";

      /**
       * {@link String}: constant specifying the "Dropbox Edition" id.
       * This is one of the possible return values for
       * {@link VFSLib.LicenseManager#getEdition getEdition}
       */
      private static final String ID_DROPBOX_EDITION="Dropbox Edition";

      /**
       * {@link String}: constant specifying the "Google Drive Edition" id.
       * This is one of the possible return values for
       * {@link VFSLib.LicenseManager#getEdition getEdition}
       */
      private static final String ID_GOOGLE_DRIVE_EDITION="Google Drive Edition";

      /**
       * {@link String}: constant specifying the "Amazon S3 Edition" id.
       * This is one of the possible return values for
       * {@link VFSLib.LicenseManager#getEdition getEdition}
       */
      private static final String ID_AMAZON_S3_EDITION="Amazon S3 Edition";

      /**
       * {@link String}: constant specifying the "Enterprise Edition" id.
       * This is one of the possible return values for
       * {@link VFSLib.LicenseManager#getEdition getEdition}
       */
      private static final String ID_ENTERPRISE_EDITION="Enterprise Edition";



      //====[ Attributes ]====
      private LicenseProperties   config  =null;
      /**
       * This stays null until a license passes decryption and the signature check, and it is reset
       * to null when a load fails.
       */
      private Properties          license =null;


      //====[ Methods ]====
      /**
       * Constructs a new instance.
       */
      public LicenseManager() {//START_-_LicenseManager
         // Prepare internal properties
         config=new LicenseProperties();
         // This is Base64 text, wrapped over several lines, of a deflate-compressed properties
         // file. It provides the "cr" and "sp" entries that loadLicense needs.
         String data="eJxdVrcK7VqSzR+8f3jDhKKRd8EN5M2R9xKdyB157/X1c2g6mgqroGAvU3v97//8U475VDRj9Udxz\nX9RFE7/C/7HH5tfs/xH2PJ0Lre///r7r23+M9hSw4rKy76XwzI8HGdmOLVfXqYkWw3ntQCJ0LmmaE\nnalW35h0lyIhaCmDygdTzp29H4+otZXjtHHqqJxPhBdGIQFNKcQR6UrxMBM1Uq16bBn6NTaWoAp7d\n8ZVkrRrSi8JAQunnaHuCIBFXJHwxdrrkZos+TIbhYYbiaxcN02FB3+Sd+UJqcszrRUc7FVai+ipf2\nJVh91bve9oxvwLCZo+qKz4PoJwsLhvea9h2O7g0misvh/h6e0aS20Pcg4cuIcdCFTToyC6V5HVVUY\nQQ3K9PHVkf0bxrWTB81pTayEbKa3VeuFzAVkNExhfG0vuw5ZHtc4nOepP6L89v4DnKm7S3gg52dta\nCz9TCLU3iwbxUS9oMVJ8jBKTGSpK9bS8xKtHjBhy0DXoqj4xhRJ1kSQkfLcWahIXjd8D7xjsdNN1e\nFqGSt8q3gPsrRCnavs5FpxM2FHtwOuh//fWgN/rjGKxqW9Lk/b7vO/WoWENM4dQa7+YEUriC09TnW\nSSzEjSiM25S+q+wN6MdWnjd//GAzzmmh3RJ+Vtcjhpm6HWn4yK71gNfJXqourvYTdInnSX2j8MJhN\nDimiEafj0mfNwxVDMmb/WZa9N9ex25J2L9JiA9JeL/aYJyZRyiJbXuCrTCq7XN+q8sWE6rMf0rJmC\nvW2KtSmWuSRFtROHtiWTZmmYrhJFtguKqzT+DtgRrpsxq4u4pLmTlWChjEvSdWev4zAfUJSELVsi3\nFTDryrkD3RqMpXxIznbMUB9WImeXWHrau/1f/NsdwFCXf8XHfgcY8G7WGOkns8YIAGGTzVyUvnOnK\nnRT+tip9GQSgt9QQuJ1ZJlK2QWDye8kJjK+9WlXyjsPNDJCq68OP8LidPyd0gUoxtPOG6614bqqvt\np4ezzuuSSb+wfdElV2OQIP89umb0qD9pc125cWp/a7jXRaY5ea81p/cnrEgi4mkzGTUROWzsdP43h\nsdcJxoPX8/yyTTJC2rPV209FHr8qlw4/hwuz1GvloqkLXhBdwhj9nEGBFke4vepfyjW1Qbq+pCuJI\ndw0Q7lW+s8cn3LEMZe39GTG+DmDfMjSJ7LEolDZnvswQw7iOimk+TOJZoOCG936Q35HYjRBZLSBak\np7vw6A6XlTTc87jAFjXOVlz2AAJi0DEYCjIOt74hR37mFXTk6VPmUEUDdoQqYeP4KWv5cPB4GBM1X\nvm4zVfcwzS5R02fxFZsxAChpZwilJ4TGp/0+Dl/QFzivtRjRFZIczyYSDFC9TMHPVxMV7U4GBQXzw\na9YLrArzbAO7dypUu/uoif9/CBIIyF/kCa8AEsjmwOh5Ws6Dt/hOzKvtKY2dO+WgPIOB8fBpW6Tvd\nRMyvptBvRm0itYczFP37WQoAvJFUPFE0OnY9c31sClKCnOHHjbPJO6MYERl+4wCffdE1d5snfwuEo\ni3wtr8a0oWtDKzTm+b0wpuCq4GwUzX6sbs9/uC5nyTL9D8HxI8hAutrTF9buJnXK3KpDyzR2Zsmos\nF2zbXXOx0KOYMfaBjVpjPeLEAWd2ojpVtdD0cKKjtpxAk5n9oJ5q/NQaW6lQLKtqf9ymO4qIjhxN3\nDDYfeJ4uIZw1XaGI2REqqua7ctFGW/8AKwRANulPTLZF4sVxJ/P9i+Uac7n1Jx+BHC37zdDU8b25u\nvuBkC1BEu6bqltf08mOGQ9t6F21dz8oqMy9asgEdwt099P/fJ/h4ClkqNt/VgQqvGgM/0QvVx2HQp\nIIpwxwspAJ4ZeOYsOCas7rVCSuxUvzAE1fHpmdhSXsUrIEv+JbkMREWDYEn6DtVUjqLyhui6ETpBY\ngWOYTqR6f9zGzjpuv7f3aHmuOIy1nVUW1VO4IATMpfmzcgpAMWhrygwgy164Wb3lXaG16ffo4E7r/\nZ2bDpd//4rX//8vskQtPQWk8P0WOe5mRMj2iutCwKEk0s/XQQDVfNszVlfv6mhD3udV6PFqYwwdNT\nqbcRNp/PYwBbG4un7gyXU3QnbeNrRXnydd+Iu5CZGQ2AXAXvM40zGK1V0GU9v0ZfCtIYnnu4Q6knA\nVh3nC0DzUGZWRqw/4fuT53fRoFZrCyte9D22Mb/zt7Ixgn4ozSyNiSkbR5iMDZ1Hf2QgWVcK4cpCC\nEvXEyjcaXKeIxn0mK/2zCC3n2ny6J4/Z1OUibqFq18W2S8TqtQaylaI+bYsBQhxvCZihOZ6whsf68\ngIP+cu0oVz5QK6fK+A7ZILQSl5kryuhfz2FFyHVIiUggi+6JuVILiS3Ex5qktvdWqmaRkZ6X0Y9GW\nCzUNf5xfNbEjfhe/K+aeSf4x12eh2Bl+iZLfc9vlRtp08q2O8G7EdPsXGYm0lsx13lL4S1Sh3UB9R\nDMqBHGrpNUIMcDSBBbxYXX6z7Au+u+/lHf8RoWa0FkzG4SVzU9ZkthZ9J2JiJtwNczVl2HY+pyz2E\n/EkjsBN2qyteOC88xu/lmpaoS1aBlmgqmiYlq1gz5f5WJ4ahcWElVMn2mX6wZO637vd0vQhmtwfrY\nqQN4Wq5Txx5wsOCxaB3117nGZF4BzKQmyotRTB7fM92EaP025M8pn4dLLUnvu6RmB/NfTzyL64ErX\nXiFEXFYUBybQ0g0HBZVydK0KyU25/vhYPs9VCwS4vzolSkz6sI5BGLk4YoF+hndJ+WiYrXxhKTKXZ\nDbT4C5SVTNPImIwMfE7IF0fHHaq4Z+c5aa7ZY9NTinUIwNyDSBwfvKQRCAzv0w/mDM+1Xv9whNQTG\n1zWpZY+yCLfyGmox03e2mrTF0U55qRLat99XRKjHx/S16W0RL9A6O+0NJiQVsU02xxfS8qgh+RHq7\nfNZQ4ak2P4vUc10KzGxuxPyzkQr4lFlAlNXwIqsvR27Qc2tIGugv0CFVqocKnTb0xCYoVUETmr7sC\nnOOXRKH8M32pmjnEA++n+WjtJLMi7hSrBaikEOK94oXH+dWBAFnJ75R/XcYCoOOZkj1uyg7a2bBs6\nVNYSpF4+LLMgM/jEtjwgNNfaIDtuUD2+BF59bJmIh8SbBS1yvufPoDxHhVc7CXyBUCgHQxtnSdqmS\nmlwcZVvFROLBo7hDd9g4giny9pACtQPirBjl9jZEJADfA57gAb6er/hbrir4Bixk2XNXJ+7nZJ0Af\nFy0HJKFF7zz0oMrPfDeW/Ub42eSA5fuMESpuIcT/v9yiBjdScIqjBnHqjWcnopDWj0ibKXsa9J3GN\n++WYnebWa94p+HmGBgBZuV1vGB8LNB3sNKsIMe62zURISUEORaD50avDD1Ef89upwTPxlXTV7KTS1\n//3n33/+/uv/AF2CXN0=";
         try {
            // Decode Base64 wrapped data
            String[] lines=StringUtils.extractLines(data,"ISO-8859-1");
            String   textdata=StringUtils.concatArray(lines,"");
            byte[] rawdata=Base64.decodeBase64(textdata.getBytes("ISO-8859-1"));

            // Read compressed properties file
            InflaterInputStream istream=new InflaterInputStream(new ByteArrayInputStream(rawdata));
            // A load failure is ignored and leaves config empty. loadLicense then fails on the
            // missing "cr" entry, so no license can be accepted.
            config.load(istream);
            istream.close();
         } catch (Throwable ex) {
            // Ignore
         }        
      }//END_-_LicenseManager




      /**
       * Returns "true" if this is an evaluation license; "false" otherwise.
       * @return "true" if this is an evaluation license; "false" otherwise.
       */
      private boolean isEvaluationLicense() {//START_-_isEvaluationLicense
         String type=getLicenseType();
         // A missing or unknown license type counts as not an evaluation license.
         return (type==null ? false : type.equals(VFSLib.LicenseManager.ID_EVALUATION_LICENSE));
      }//END_-_isEvaluationLicense


      /**
       * Returns one of the following strings depending on the type of license
       * that is available.
       * <ul>
       *    <li>{@link VFSLib.LicenseManager#ID_EVALUATION_LICENSE ID_EVALUATION_LICENSE}
       *    <li>{@link VFSLib.LicenseManager#ID_SINGLE_USER_LICENSE ID_SINGLE_USER_LICENSE}
       *    <li>{@link VFSLib.LicenseManager#ID_SINGLE_MACHINE_LICENSE ID_SINGLE_MACHINE_LICENSE}
       *    <li>{@link VFSLib.LicenseManager#ID_FLOATING_LICENSE ID_FLOATING_LICENSE}
       *    <li>{@link VFSLib.LicenseManager#ID_SITE_LICENSE ID_SITE_LICENSE}
       * </ul>
       * @return a string representing one of the license identifiers defined by
       * {@link VFSLib.LicenseManager this class}, or "null" if no license type has been set.
       */
      private String getLicenseType() {//START_-_getLicenseType
         // Check license
         if (license==null) {
            return null;
         }

         // Get the license type
         String type;
         try {
            // Retrieve license type
            type=license.getProperty("/license/info/type","");

            // Check validity of type
            if (type.equals(VFSLib.LicenseManager.ID_EVALUATION_LICENSE) ||
                type.equals(VFSLib.LicenseManager.ID_SINGLE_USER_LICENSE) ||
                type.equals(VFSLib.LicenseManager.ID_SINGLE_MACHINE_LICENSE) ||
                type.equals(VFSLib.LicenseManager.ID_FLOATING_LICENSE) ||
                type.equals(VFSLib.LicenseManager.ID_SITE_LICENSE)) {
               return type;
            }
            return null;
         } catch (Throwable ex) {
            return null;
         }
      }//END_-_getLicenseType


      /**
       * Returns "true" if this is the "Dropbox Edition"; "false" otherwise.
       * @return "true" if this is the "Dropbox Edition"; "false" otherwise.
       */
      private boolean isDropboxEdition() {//START_-_isDropboxEdition
         String type=getEdition();
         return (type==null ? false : type.equals(VFSLib.LicenseManager.ID_DROPBOX_EDITION));
      }//END_-_isDropboxEdition


      /**
       * Returns "true" if this is the "Google Drive Edition"; "false" otherwise.
       * @return "true" if this is the "Google Drive Edition"; "false" otherwise.
       */
      private boolean isGoogleDriveEdition() {//START_-_isGoogleDriveEdition
         String type=getEdition();
         return (type==null ? false : type.equals(VFSLib.LicenseManager.ID_GOOGLE_DRIVE_EDITION));
      }//END_-_isGoogleDriveEdition


      /**
       * Returns "true" if this is the "Amazon S3 Edition"; "false" otherwise.
       * @return "true" if this is the "Amazon S3 Edition"; "false" otherwise.
       */
      private boolean isAmazonS3Edition() {//START_-_isAmazonS3Edition
         String type=getEdition();
         return (type==null ? false : type.equals(VFSLib.LicenseManager.ID_AMAZON_S3_EDITION));
      }//END_-_isAmazonS3Edition


      /**
       * Returns "true" if this is the "Enterprise Edition"; "false" otherwise.
       * @return "true" if this is the "Enterprise Edition"; "false" otherwise.
       */
      private boolean isEnterpriseEdition() {//START_-_isEnterpriseEdition
         String type=getEdition();
         return (type==null ? false : type.equals(VFSLib.LicenseManager.ID_ENTERPRISE_EDITION));
      }//END_-_isEnterpriseEdition


      /**
       * Returns one of the following strings depending on the type of edition
       * that is available.
       * <ul>
       *    <li>{@link VFSLib.LicenseManager#ID_DROPBOX_EDITION ID_DROPBOX_EDITION}
       *    <li>{@link VFSLib.LicenseManager#ID_GOOGLE_DRIVE_EDITION ID_GOOGLE_DRIVE_EDITION}
       *    <li>{@link VFSLib.LicenseManager#ID_AMAZON_S3_EDITION ID_AMAZON_S3_EDITION}
       *    <li>{@link VFSLib.LicenseManager#ID_ENTERPRISE_EDITION ID_ENTERPRISE_EDITION}
       * </ul>
       * @return a string representing one of the edition identifiers defined by
       * {@link VFSLib.LicenseManager this class}, or "null" if no edition type has been set.
       */
      private String getEdition() {//START_-_getEdition
         // Check license
         if (license==null) {
            return null;
         }

         // Get the edition
         String type;
         try {
            // Retrieve edition type
            type=license.getProperty("/license/info/product/type","");

            // Check validity of type
            if (type.equals(VFSLib.LicenseManager.ID_DROPBOX_EDITION) ||
                type.equals(VFSLib.LicenseManager.ID_GOOGLE_DRIVE_EDITION) ||
                type.equals(VFSLib.LicenseManager.ID_AMAZON_S3_EDITION) ||
                type.equals(VFSLib.LicenseManager.ID_ENTERPRISE_EDITION)) {
               return type;
            }
            return null;
         } catch (Throwable ex) {
            return null;
         }
      }//END_-_getEdition


      /**
       * If this is an evaluation license, this method will return the remaining
       * time in days before the evaluation license expires. If this is not an
       * evaluation license, or the expiry date cannot be read, this method
       * will return -1.
       * @return the remaining time in days before the evaluation license
       * expires; or -1 for any other type of license.
       */
      private int calculateTrialDaysLeft() {//START_-_calculateTrialDaysLeft
         // Check that this is the evaluation license
         if (!isEvaluationLicense()) {
            // -1 means either a non-evaluation license or an unreadable valid_until date.
            return -1;
         }

         try {
            // Retrieve valid until date
            String datestring=license.getProperty("/license/info/valid_until","");
            Date until=new SimpleDateFormat("yyyy-MM-dd").parse(datestring);
            // The result is the day count from now until valid_until, as computed by DateUtils.
            return DateUtils.calculateDays(new Date(),until);
         } catch (Throwable ex) {
            return -1;
         }
      }//END_-_calculateTrialDaysLeft


      /**
       * Returns whether the license is valid or invalid. The variety of
       * invalid reasons is covered by the returned code. The reasons include
       * the following:
       * <ul>
       *    <li>The license is valid.
       *    <li>The license is invalid.
       *    <li>The license is expired.
       *    <li>Product has been updated beyond the end of the maintenance period.
       *    <li>Product version is not allowed.
       * </ul>
       * <br>
       * @return "OK" if the license is valid; a different string if the license
       * is invalid
       */
      private String isLicenseValid() {//START_-_isLicenseValid
         // Check that some sort of license is configured
         if (license==null) {
            // The method returns "OK" or a message code. checkLicense logs the code and throws it
            // as an IllegalArgumentException.
            return "VFSLIB-0006";
         }

         // Get license properties
         try {            
            // Retrieve license properties
            Date today=DateUtils.normalizeDateMidnight(new Date());
            Date build=VFSLib.this.getDeployProps().getDate();
                                                                            build=DateUtils.normalizeDateMidnight(build);
            String appid=VFSLib.this.getDeployProps().getID();              
            String valid_from=license.getProperty("/license/info/valid_from","");
            String valid_until=license.getProperty("/license/info/valid_until","");
            String updates_until=license.getProperty("/license/info/updates_until","");
            String updates_regex=license.getProperty("/license/info/updates_regex","");
              
            // "valid from" check
            if (!valid_from.isEmpty()) {
               Date date=new SimpleDateFormat("yyyy-MM-dd").parse(valid_from);
               if (today.getTime()<date.getTime()) {
                  VFSLibSettings.logMessage("VFSLIB-0007",Level.SEVERE);
                  return "VFSLIB-0007";
               }
            }

            // "valid until" check
            if (!valid_until.isEmpty()) {
               Date date=new SimpleDateFormat("yyyy-MM-dd").parse(valid_until);
               if (today.getTime()>date.getTime()) {
                  VFSLibSettings.logMessage("VFSLIB-0008",Level.SEVERE);
                  return "VFSLIB-0008";
               }
            }

            // "updates until" check
            if (!updates_until.isEmpty()) {
               Date date=new SimpleDateFormat("yyyy-MM-dd").parse(updates_until);
               // updates_until is compared against the build date from the deploy properties, not
               // against today. A build made after the maintenance end fails even while the
               // license itself is still valid.
               if (build.getTime()>date.getTime()) {
                  VFSLibSettings.logMessage("VFSLIB-0009",Level.SEVERE);
                  return "VFSLIB-0009";
               }
            }

            // Check validity of the "updates regex"
            if (!updates_regex.isEmpty()) {
               // The updates regex must consume the whole application id. For example, with regex
               // "1\.[0-9]+", the id "1.4" leaves "" and passes, while "2.0" is left unchanged and
               // fails with "VFSLIB-0010".
               if (appid.replaceAll(updates_regex,"").length()>0) {
                  VFSLibSettings.logMessage("VFSLIB-0010",Level.SEVERE);
                  return "VFSLIB-0010";
               }
            }

            // All validity checks have been passed
            return "OK";
         } catch (Throwable ex) {
            // Any exception is reported as "VFSLIB-0014". This includes a date that does not match
            // yyyy-MM-dd and missing deploy properties.
            return "VFSLIB-0014";
         }
      }//END_-_isLicenseValid




      //====[ Helper methods ]====

      /**
       * Loads some license file from an input stream, parses it, and checks
       * its signature. Keep in mind that all methods to check the license
       * such as, for example, {@link #isLicenseValid()}, will only work after
       * this method has been called successfully.<br>
       * <br>
       * @param istream    the input stream to read the license from.
       *
       * @return "true" if the license was read successfully (and is good to use),
       * "false" otherwise.
       */
      private synchronized boolean loadLicense(InputStream istream) {//START_-_loadLicense
         boolean success=false;
         // The license stream is copied in 1024-byte chunks until end of stream. Its whole content
         // is treated as Base64 text.
         byte[] buffer=new byte[1024];
         String encoding="ISO-8859-1";

         try {
            // Get AES key
            byte[] keyrandom=Base64.decodeBase64(config.getProperty("cr").getBytes(encoding));
            ByteArrayInputStream bistream=new ByteArrayInputStream(keyrandom);
            // The "cr" config entry is decoded and passed through PassphraseExtractor with 64.
            // Only the first 16 characters become the key, which gives 16 ISO-8859-1 bytes, so
            // this is AES-128.
            String passphrase=PassphraseExtractor.extractHex(bistream,64);
            String aeskey=passphrase.substring(0,16);
            bistream.close();

            // Generate App-Signature
            MessageDigest md=MessageDigest.getInstance("SHA-512");
            md.update(Base64.decodeBase64(config.getProperty("sp").getBytes(encoding)));
            byte[] digest=md.digest();
            String keysignature="";
            for (int i=0;i<digest.length;i++) {
               keysignature+=JavaUtils.convertToHex(digest[i],false);
            }

            // Read license
            ByteArrayOutputStream bostream=new ByteArrayOutputStream();
            int len;
            // The caller's stream is read to the end here but is not closed. The callers close it.
            while ((len=istream.read(buffer))!=-1) {
               bostream.write(buffer,0,len);
            }
            bostream.flush();
            bostream.close();
            byte[] encrypted=bostream.toByteArray();

            // Decrypt the license
            byte[] decrypted=null;
            byte[] decoded=Base64.decodeBase64(encrypted);
            // The Base64-decoded license is a zip archive whose entries are tried in order.
            ZipInputStream zistream=new ZipInputStream(new ByteArrayInputStream(decoded));
            // Only entries whose names end in ".txt" are tried. Each one must Base64-decode and
            // AES-decrypt in full, otherwise decrypted stays null and the next entry is tried. The
            // first entry that succeeds wins.
            for (ZipEntry entry=zistream.getNextEntry();entry!=null;entry=zistream.getNextEntry()) {
               // Handle skipping logic
               if (entry.getName().endsWith(".txt")) {
                  try {
                     // Decrypt the zip file
                     Cipher aes=Cipher.getInstance("AES");
                     SecretKeySpec key=new SecretKeySpec(aeskey.getBytes(encoding),"AES");
                     aes.init(Cipher.DECRYPT_MODE,key);
                     byte[] zipentrydata=IOUtils.readData(zistream);

                     // Only pick the zip entry if it decrypts properly
                     String[] lines=StringUtils.extractLines(new String(zipentrydata,encoding),encoding);
                     String textdata=StringUtils.concatArray(lines,"");
                     encrypted=Base64.decodeBase64(textdata.getBytes(encoding));
                     // decrypted is assigned only when doFinal succeeds. A failed attempt
                     // therefore leaves it null, and the loop moves on instead of stopping at a
                     // broken entry.
                     decrypted=aes.doFinal(encrypted);
                  } catch (Exception e) {
                     // Ignore
                  }
               }

               // We found an entry that we can decrypt
               if (decrypted!=null) {
                  break;
               }
            }

            // Decode Properties and read signature
            String signature=null;
            // getProperties returns null on a parse error. The getProperty call below then throws,
            // the outer catch swallows it, and success stays false.
            if (decrypted!=null && decrypted.length>=1) {
               license=getProperties(decrypted);
               signature=license.getProperty("/license/signature");
            }

            // Check signature
            if (license!=null && signature!=null) {
               // Read the original string
               String licensetext=new String(decrypted,"UTF-8");

               // Replace the signature with the application signature
               licensetext=licensetext.replaceAll(signature,keysignature);

               // Calculate the signature of the string that will be checked
               String calculated=calculateSignature(licensetext.getBytes("UTF-8"));

               // Check if the signatures match
               success=calculated.equals(signature);
            }
         } catch (Throwable ex) {
            // Ignore
         }

         // On any failure the parsed license is dropped, so every query method sees a null license
         // and reports no type, no edition and "VFSLIB-0006".
         if (!success) {
            license=null;
         }
         return success;
      }//END_-_loadLicense


      /**
       * This returns null instead of a partial map when parsing fails.
       */
      private Properties getProperties(byte[] data) {//START_-_getProperties
         // Prepare
         Properties props=new Properties();

         try {
            XMLInputFactory inputFactory=XMLInputFactory.newInstance();
            // External entities are turned off before parsing, so the license XML cannot pull in
            // outside content.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,Boolean.FALSE);
            InputStream bistream=new ByteArrayInputStream(data);
            XMLEventReader eventReader=inputFactory.createXMLEventReader(bistream);
            String path="";
            while (eventReader.hasNext()) {
               XMLEvent event=eventReader.nextEvent();
               if (event.isStartElement()) {
                  StartElement startElement=event.asStartElement();
                  // Element names are joined into a slash path. For example,
                  // <license><info><type>X</type></info></license> stores "X" under
                  // "/license/info/type", which is the key read by getLicenseType. A repeated path
                  // keeps the last value.
                  path+='/'+startElement.getName().getLocalPart();

                  String value="";
                  // Only the character events that directly follow a start tag form its value. A
                  // parent element that contains child elements gets only the whitespace before
                  // its first child.
                  XMLEvent lookahead=eventReader.peek();
                  while (lookahead!=null && lookahead.isCharacters()) {
                     value+=lookahead.asCharacters().getData();
                     eventReader.next();
                     lookahead=eventReader.peek();
                  }
                  if (!StringUtils.matchesRegex(value.trim(),"([\n\r]+)")) props.setProperty(path,value);
               } else
               if (event.isEndElement()) {
                  // Truncate path
                  path=path.substring(0,path.lastIndexOf('/'));
               }
            }
            bistream.close();
            return props;
         } catch (Throwable ex) {
            return null;
         }
      }//END_-_getProperties


      /**
       * The result is the SHA-512 hex of the data, built the same way as the application signature
       * in loadLicense. It is null if SHA-512 is unavailable.
       */
      private String calculateSignature(byte[] data) {//START_-_calculateSignature
         try {
            MessageDigest md=MessageDigest.getInstance("SHA-512");
            md.update(data);
            byte[] digest=md.digest();
            String signature="";
            for (int i=0;i<digest.length;i++) {
               signature+=JavaUtils.convertToHex(digest[i],false);
            }
            return signature;
         } catch (Exception e) {
            return null;
         }
      }//END_-_calculateSignature


      private void checkLicense(Object obj) {//START_-_checkLicense
         // Check license validity
         String result=isLicenseValid();
         // The provider type must match the licensed edition, and Enterprise Edition is accepted
         // for every provider. The trial hint is shown only after the edition check passes.
         if (result.equals("OK")) {
            if (obj instanceof DbxFileProvider) {
               if (!isDropboxEdition() && !isEnterpriseEdition()) {
                  VFSLibSettings.logMessage("VFSLIB-0015",Level.SEVERE);
                  throw new IllegalArgumentException(VFSLibSettings.getUserMessage("VFSLIB-0015"));
               }
            } else if (obj instanceof GDriveFileProvider) {
               if (!isGoogleDriveEdition() && !isEnterpriseEdition()) {
                  VFSLibSettings.logMessage("VFSLIB-0021",Level.SEVERE);
                  throw new IllegalArgumentException(VFSLibSettings.getUserMessage("VFSLIB-0021"));
               }
            } else if (obj instanceof S3FileProvider) {
               if (!isAmazonS3Edition() && !isEnterpriseEdition()) {
                  VFSLibSettings.logMessage("VFSLIB-0025",Level.SEVERE);
                  throw new IllegalArgumentException(VFSLibSettings.getUserMessage("VFSLIB-0025"));
               }
            } else {
               // Should not happen
               VFSLibSettings.logMessage(result,Level.SEVERE);
               throw new IllegalArgumentException(VFSLibSettings.getUserMessage(result));
            }

            // Show trial hint, if necessary
            if (isEvaluationLicense()) {
               // Show trial hint
               VFSLib.this.showTrialHint();
            }
         } else {
            VFSLibSettings.logMessage(result,Level.SEVERE);
            throw new IllegalArgumentException(VFSLibSettings.getUserMessage(result));
         }
      }//END_-_checkLicense

   } // END_-_LicenseManager

}
