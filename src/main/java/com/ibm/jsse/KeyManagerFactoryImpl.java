package com.ibm.jsse;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

//
// <h6>Note<h6>
// KeyManagerFactory implementation of KeyManagerFactorySpi
//
public final class KeyManagerFactoryImpl extends KeyManagerFactorySpi
{

    //
    // KeyManager that talks to the keystore
    //
    private X509KeyManager keyManager;

    //
    // JSSE Helper Class Debug state
    //
    private static boolean debug = false;

    //
    // <h6>Note<h6>
    // Password field of the keystore.
    //
    private char[] password = null;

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
    // Initialize this KeyManagerFactory from a key store and password.
    //
    // ks - source key store (which contains JCA intact Keystore object used
    //   for the Key Manager.)
    // pw - password char array
    //
    // Throws KeyStoreException, NoSuchAlgorithmException or
    //   UnrecoverableKeyException while loading key store
    //
    protected void engineInit(KeyStore ks, char[] pw) throws KeyStoreException,
        NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // Invoke implementation method
        initKeyManagers(ks, pw, null);
    }

    //
    // Initialize this KeyManagerFactory from parameters.
    //
    // params - KeyManagerFactoryParametersSpec
    //
    // throws InvalidAlgorithmParameterException for illegal values for
    //   initializing the key manager factory.
    // 
    protected void engineInit(ManagerFactoryParameters params) throws
        InvalidAlgorithmParameterException
    {
        String currentKMJCEProvider = null; 
        KeyStore currentKeyManagerKS = null;
        char[] currentKMPWD = null;
        // Check for null parameters
        if (params == null)
        {
            // Throw exception for illegal values
            throw new InvalidAlgorithmParameterException
                (decrypt(""));
        }
        // Perform assignment of interface variables
        else
        if (params instanceof KeyManagerFactoryParametersSpec)
        {
            // Copy in the provider name
            currentKMJCEProvider =
                ((KeyManagerFactoryParametersSpec)params).
                getKeyManagerJCEProvider();
            // Copy in keystore object
            currentKeyManagerKS =
                ((KeyManagerFactoryParametersSpec)params).getKeyManagerKS();
            // Copy in password object
            currentKMPWD =
                ((KeyManagerFactoryParametersSpec)params).getKeyManagerPWD();
        }
        // Throw exception for illegal parameters
        else
        {
            throw new InvalidAlgorithmParameterException();
        }
        try
        {
            // Call method for initializing the key manager using arguments
            initKeyManagers(currentKeyManagerKS, currentKMPWD,
                currentKMJCEProvider);
        }
        // Catch exceptions and throw InvalidAlgorithm Parameter exception
        // thrown by KeyManagerFactory
        catch (Exception exception)
        {
            // All exceptions are thrown as InvalidAlgorithmParameterException
            throw new InvalidAlgorithmParameterException(exception.getMessage());
        }
        // If debug is set, print the name of the provider
        if (debug)
        {
            System.out.println(decrypt("") +
                currentKMJCEProvider);
        }
    }

    //
    // <h6>Note<h6>
    // Return an one element array with the KeyManager created during
    //   initialization
    //
    // Returns Key Manager object
    //
    protected KeyManager[] engineGetKeyManagers()
    {
        return (new KeyManager[]
            {this.keyManager});
    }

    //
    // Common method for initialization called by 'engineInit' methods
    //
    // ks - source key store
    // pw - password char array
    // provider - JCA provider that will provide the key manager and the trust
    //   manager algorithms
    //
    // Throws KeyStoreException, NoSuchAlgorithmException or
    //   UnrecoverableKeyException while loading key store
    //
    private void initKeyManagers(KeyStore ks, char[] pw, String provider)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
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
                    System.out.println(ex.getMessage());
                }
                // Throw RuntimeException exception for failures
                throw new RuntimeException(decrypt("") +
                    ex.getMessage());
            }
        }
        else
        {
            // Set password
            password = pw;
        }
        // Create KeyManager
        if (provider == null)
        {
            this.keyManager = new KeyStoreKeyManager(ks, password);
        }
        else
        {
            this.keyManager = new KeyStoreKeyManager(ks, password, provider);
        }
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
    KeyStore loadKeyStore() throws Exception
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
            (String)hashMap.get(decrypt("LC=\014\001\010L.\031WUQ'C\022C[\030\031\026TG"));
        // Check if keystore ID is empty
        if (keystoreID.length() == 0)
        {
            // Create location ID for keystore
            String keystoreLocation = "";
            // Get base directory property value
            String keystorePath =
                (String)hashMap.get(decrypt("LC=\014WNM&\010"));
            // Get default keystore location
            set_1 :
            {
                // Init file object for the first default location
                file = new File(keystorePath + separator + decrypt
                    ("JK)") + separator + decrypt
                    ("UG(\030\013OV2") + separator + decrypt("LQ8\010\022C[8\031\026TG")); 
                // Check if file exists
                if (KeyManagerFactoryImpl.fileExists(file))
                {
                    // Use the file path
                    keystoreID = file.getPath(); 
                    // Break flow of control
                    break set_1;
                }
                // Init file object for the second default location
                file = new File(keystorePath + separator + decrypt
                    ("JK)") + separator + decrypt
                    ("UG(\030\013OV2") + separator + decrypt("MG2\036\015IP.")); 
                // Check if file exists
                if (KeyManagerFactoryImpl.fileExists(file))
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
            if (KeyManagerFactoryImpl.fileExists(file))
            {
                // Create URL from file path
                url = new URL(decrypt("@K'\010C") +
                    KeyManagerFactoryImpl.readFileUrl(file)); 
            }
            else
            {
                // Throw an exception if the file cannot be found
                throw new Exception(decrypt("") +
                    file);
            }
        }
        // Acquire keystore input stream
        ks = KeyManagerFactoryImpl.openStream(url);
        // Get keystore type from configuration property values
        keyStoreInfo = (String)hashMap.get(decrypt("LC=\014\001\010L.\031WUQ'C\022C[\030\031\026TG\037\024\011C"));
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
            // Get keystore password property value
            String key =
                (String)hashMap.get(decrypt("LC=\014\001\010L.\031WUQ'C\022C[\030\031\026TG\033\014\012UU$\037\035"));
            // Check if password is empty
            if (key.length() != 0)
            {
                // Get password
                password = key.toCharArray();
            }
            // Load keystore from the input stream
            keyStore.load(ks, password);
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
            int current = 0x79;
            // Get exclusive-or mask
            switch (ex % 0x05)
            {
                case 0:
                    // Set exclusive-or mask
                    current = 0x26;
                    break;
                case 1:
                    // Set exclusive-or mask
                    current = 0x22;
                    break;
                case 2:
                    // Set exclusive-or mask
                    current = 0x4B;
                    break;
                case 3:
                    // Set exclusive-or mask
                    current = 0x6D;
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
