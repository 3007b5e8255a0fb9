package com.ibm.jsse;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.HashMap;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

// 
// <h6>Note<h6>
// TrustManagerFactory implementation for TrustManagerFactorySpi
// 
public final class TrustManagerFactoryImpl extends TrustManagerFactorySpi
{

    //
    // TrustManager that talks to the keystore 
    //
    private X509TrustManager trustManager;

    //
    // JSSE Helper Class Debug state
    //
    private static boolean debug = false;

    //
    // <h6>Note<h6>
    // static block which checks for debug property.
    //
    static
    {
        // Get debug system property
        String systemProperty = (String)java.security.AccessController.doPrivileged
            (new SystemPropertyAction());
        // Set debug condition
        if (systemProperty != null)
        {
            debug = systemProperty.equalsIgnoreCase(decrypt(""));
        }
    }

    // 
    // Initialize this TrustManagerFactory.
    // 
    // ks - source trust store (which contains JCA intact Keystore
    //   object used for the Trust Manager.)
    // 
    // Throws RuntimeException when KeyStore loading results in exceptions
    // 
    protected void engineInit(KeyStore ks) throws KeyStoreException
    {
        // Check if keystore passed is null
        if (ks == null)
        {
            try
            {
                // Get the keystore from the configuration
                ks = loadKeyStore();
            }
            catch (Exception ex)
            {
                if (debug)
                {
                    System.out.println
                        (decrypt("") + ex.getMessage());
                }
                // Throw RuntimeException exception for failures
                throw new RuntimeException(ex.getMessage());
            }
        }
        // Create TrustManager
        this.trustManager = new KeyStoreTrustManager(ks);
    }

    // 
    // Initialize this TrustManagerFactory from parameters.
    // 
    // params - ManagerFactoryParameters (not supported)
    // @exception InvalidAlgorithmParameterException always thrown since
    //   TrustManagerFactory cannot deal with the parameter object.
    // 
    protected void engineInit(ManagerFactoryParameters params)
        throws InvalidAlgorithmParameterException
    {
        // Throw exception since parameter based initialization is not supported
        throw new InvalidAlgorithmParameterException
            (decrypt(""));
    }

    // 
    // <h6>Note<h6>
    // Return an one element array with the TrustManager created during
    //   initialization
    // 
    // Returns an array of TrustManager objects.
    // 
    protected TrustManager[] engineGetTrustManagers()
    {
        return (new TrustManager[]
            {this.trustManager});
    }

    //
    // Method to confirm if the specified file exists.
    //
    // file - File object to check
    //
    // Return true if the file exists, otherwise false.
    //
    static boolean fileExists(File file)
    {
        return ((Boolean)java.security.AccessController.doPrivileged
            (new FileExistsChecker(file))).booleanValue();
    }

    //
    // Method to read the location of the specified file.
    //
    // file - File object to read from
    //
    // Return the file location used to build an URL string.
    //
    static String readFileUrl(File file) throws Exception
    {
        return (String)java.security.AccessController.doPrivileged
            (new FileUrlReader(file));
    }

    //
    // Method to open an input stream to an URL object.
    //
    // url - An URL object to read from
    //
    // Return an InputStream for the URL object.
    //
    static InputStream openStream(URL url) throws Exception
    {
        return (InputStream)java.security.AccessController.doPrivileged
            (new UrlStreamOpener(url));
    }

    //
    // Method to extract the information of the keystore
    //
    // Return Keystore object after examining information from the config file
    //
    // Throws an exception if the keystore cannot be located or loaded
    //
    @SuppressWarnings("deprecation")
    static KeyStore loadKeyStore() throws Exception
    {
        // Declare keystore URL
        URL url = null;
        // Declare keystore file
        File file = null;
        // Declare keystore input stream
        InputStream ks = null;
        // Create empty properties object
        HashMap hashMap = new HashMap();
        // Declare the file separator
        String separator =
            File.separator;
        // Declare keystore
        KeyStore keyStore = null;
        // Declare keystore info string
        String keyStoreInfo = null;
        // Load configuration properties
        AccessController.doPrivileged(new ConfigPropertiesLoader(hashMap));
        // Get property value for keystore ID
        String keystoreID =
            (String)hashMap.get(decrypt("S^nA^\027Q}T\010JLt\016RKJkTuMPjE"));
        // Check if keystore ID is empty
        if (keystoreID.length() == 0)
        {
            // Create location ID for keystore
            String keystoreLocation = "";
            // Get base directory property value
            String keystorePath =
                (String)hashMap.get(decrypt("S^nA\010QPuE"));
            // Get default keystore location
            set_1 :
            {
                // Init file object for the first default location
                file = new File(keystorePath + separator + decrypt
                    ("UVz") + separator + decrypt
                    ("JZ{UTPKa") + separator + decrypt("SLkEEX\\}RRJ")); 
                // Check if file exists
                if (TrustManagerFactoryImpl.fileExists(file))
                {
                    // Use the file path
                    keystoreID = file.getPath(); 
                    // Break flow of control
                    break set_1;
                }
                // Init file object for the second default location
                file = new File(keystorePath + separator + decrypt
                    ("UVz") + separator + decrypt
                    ("JZ{UTPKa") + separator + decrypt("Z^{ETML")); 
                // Check if file exists
                if (TrustManagerFactoryImpl.fileExists(file))
                {
                    // Use the file path
                    keystoreID = file.getPath(); 
                }
                else
                {
                    // Throw an exception if the keystore cannot be resolved
                    throw new Exception(decrypt("") +
                         file);
                }
            }
        }
        try
        {
            // Create URL
            url = new URL(keystoreID); 
        }
        // Catch URL exceptions
        catch (MalformedURLException ex)
        {
            // Create file using configuration string
            file = new File(keystoreID);
            // Check if file exists
            if (TrustManagerFactoryImpl.fileExists(file))
            {
                // Create URL from file path
                url = new URL(decrypt("_VtE\034") +
                    TrustManagerFactoryImpl.readFileUrl(file)); 
            }
            else
            {
                // Throw an exception if the file cannot be found
                throw new Exception(decrypt("") +
                    file);
            }
        }
        // Acquire keystore input stream
        ks = TrustManagerFactoryImpl.openStream(url);
        // Get keystore type from configuration property values
        keyStoreInfo = (String)hashMap.get(decrypt("S^nA^\027Q}T\010JLt\016RKJkTuMPjEr@O}"));
        // If debugging, display keystore creation properties
        if (debug)
        {
            // Print keystore location
            System.out.println
                (decrypt("") + keystoreID);
            // Print keystore information
            System.out.println
                (decrypt("") + keyStoreInfo);
        }
        // Check if keystore info is empty
        if (keyStoreInfo.length() != 0)
        {
            // Create a keystore based upon the keystore info
            if (debug)
                // Print debug information (Type)
            {
                System.out.println(decrypt(""));
            }
            // Create keystore of the configured type
            keyStore = KeyStore.getInstance(keyStoreInfo);
            // Declare password field
            char[] password = null;
            // Get keystore password property value
            String key =
                (String)hashMap.get(decrypt("S^nA^\027Q}T\010JLt\016RKJkTuMPjEvXLkWIK["));
            // Check if password is empty
            if (key.length() != 0)
            {
                // Get password
                password = key.toCharArray();
            }
            // Load keystore from the input stream
            keyStore.load(ks, password);
            // Clear the password
            if (password != null)
            {
                // Clear each element of the password
                for (int ex = 0; ex < password.length; ++ex)
                {
                    // Set password element to 0
                    password[ex] = 0;
                }
            }
        }
        // Close the keystore input stream
        if (ks != null)
        {
            ks.close();
        }
        // Return keystore
        return keyStore;
    }

    //
    // Method to decrypt encrypted SSL Lite strings
    //
    // string - String to decrypt
    //
    // Return the string that is passed into the method in decrypted form
    //
    private static String decrypt(String string)
    {
        // Convert string to characters
        char[] list = string.toCharArray();
        // Length of list
        int length = list.length;
        // Main loop termination check flag
        boolean flag = (length != 1);
        // Main loop iterator
        int ex = 0;
        // Process each character
        while (true)
        {
            // Check if the processing loop is finished
            if (flag)
            {
                if (ex >= length)
                {
                    // Convert to string, return result
                    return new String(list);
                }
                flag = false;
            }
            // Set default decryption mask
            int current = 0x26;
            // Get exclusive-or mask
            switch (ex % 0x05)
            {
                case 0:
                    // Set exclusive-or mask
                    current = 0x39;
                    break;
                case 1:
                    // Set exclusive-or mask
                    current = 0x3F;
                    break;
                case 2:
                    // Set exclusive-or mask
                    current = 0x18;
                    break;
                case 3:
                    // Set exclusive-or mask
                    current = 0x20;
                    break;
            } // switch
            // Reverse the execution of the exclusive-or encryption
            list[ex] = (char)((int)list[ex] ^ current);
            ++ex;
            if (length != 0)
            {
                flag = true;
            }
        }
    }
}
