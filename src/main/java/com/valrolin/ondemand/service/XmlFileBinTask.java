package com.valrolin.ondemand.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Task para generar el binario de los xml recibidos
 */
public class XmlFileBinTask implements Callable<File> {
	private List<String> files;
	private String nameFile;
		
	private final static Logger logger = Logger.getLogger(XmlFileBinTask.class);
		
	/**
	 * Constructor
	 * @param files
	 * @param nameFile
	 */
	public XmlFileBinTask(List<String> files, String nameFile) {
		this.files = files;
		this.nameFile = nameFile;
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public File call() throws Exception {
		File inputFile = null;
		File outputFile = null;
		InputStream in = null;
		OutputStream out = null;
		byte[] buffer = null;
		
		// An existing file with this name is overwritten, not appended to.
		outputFile = new File(nameFile);
		
		out = new FileOutputStream(outputFile);
		
		try {
			for (String name : files) {
				inputFile = new File(name);
				logger.debug(new StringBuilder("File to process ").append(name).toString());
				in = new FileInputStream(inputFile);
				buffer = new byte[4096];
				int len;
		        // Bytes are appended in list order, so the output is the plain concatenation of the
		        // inputs; an empty list yields an empty file.
		        while ((len = in.read(buffer)) > 0){
		        	out.write(buffer, 0, len);
		        }
		        // An exception while reading closes this stream and the output stream in finally, and
		        // the call fails with a partial output file.
		        in.close();
			}
		} finally {
			if (in != null) in.close();
			out.close();
		}
		
		return outputFile;
	}

}
