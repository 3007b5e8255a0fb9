/*
 * Keeps key=value settings in one in-memory Properties table: load merges a file into it, the
 * getter and setter work only on the table, and store writes all of it back.
 */
package oem.edge.ed.odc.applet;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Settings kept in a plain key=value file.
 */
public class ConfigFile {
	private Properties props = new Properties();

public void load(String file) throws IOException {
	FileInputStream in = new FileInputStream(file);
	// The finally closes the file even when parsing fails; keys read before the failure stay in
	// the table.
	try {
		props.load(in);
	} finally {
		in.close();
	}
}
public void store(String file) throws IOException {
	FileOutputStream out = new FileOutputStream(file);
	try {
		props.store(out, null);
	} finally {
		out.close();
	}
}
public String getProperty(String key, String def) {
	return props.getProperty(key, def);
}
public void setProperty(String key, String value) {
	props.setProperty(key, value);
}
}
