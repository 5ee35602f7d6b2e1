package com.valrolin.ondemand.service;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class XmlFileProcessor {
    @Autowired
    protected ExecutorService executor;
    
    private final static Logger logger = Logger.getLogger(XmlFileProcessor.class);

	/**
     * Crea el task para generar el binario de los XML
	 * @param files
	 * @param binFileName
	 */
	public void process(List<String> files, String binFileName) {
		logger.debug("Init process binay file");
		
		// A local completion service per call, so take() below only sees the task submitted here,
		// even when other threads call process at the same time.
		CompletionService<File> completionService = new ExecutorCompletionService<File>(executor);
		
		XmlFileBinTask binFileTask = new XmlFileBinTask(files, binFileName);
		
		completionService.submit(binFileTask);
		
		try {
			// Blocks until the single task finishes; process returns only after the binary file is
			// written or has failed.
			Future<File> future = completionService.take();
			File outputFile = future.get();
			
			logger.debug(new StringBuilder("File Bin XML ").append(outputFile.getAbsolutePath()).toString());
		} catch (Exception e) {
            // Failures, including a task exception wrapped by get(), are logged and swallowed, so
            // the caller cannot tell success from failure. An interrupt is passed on to the caller.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            logger.error(e.getClass(), e);
		}
	}
	
}
