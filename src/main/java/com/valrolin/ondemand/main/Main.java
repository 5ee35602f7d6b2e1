/*
 * Starts a Spring context from app.xml, resolved relative to Main's package, and hands one fixed
 * XML file to the IndexFileHelper bean before ending the JVM.
 */
package com.valrolin.ondemand.main;

import com.valrolin.ondemand.file.IndexFileHelper;

import java.io.File;

import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Main {

	public static void main(String[] args) {
		AbstractApplicationContext context; 

		context = new ClassPathXmlApplicationContext("app.xml", Main.class);

		context.registerShutdownHook();
		
        IndexFileHelper idxFile = context.getBean(IndexFileHelper.class);
        File xmlFile = new File("C:\\Users\\User\\AppData\\Local\\Temp\\factura2010120215233515.xml");
		
        idxFile.work(xmlFile);
        
		// System.exit runs the shutdown hook registered above, which closes the context.
		System.exit(0);
	}

}
