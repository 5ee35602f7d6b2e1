/*
 * Parses one CFD XML file with the ComprobanteDocument binding and copies its header and issuer
 * fields, plus the file's path and size, into a new CFDReceived, logging some of them. As a
 * Callable, any parse or conversion failure leaves call() as an exception, which an executor
 * reports through Future.get().
 */
package com.valrolin.ondemand.service;

import com.valrolin.ondemand.beans.CFDReceived;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;

import mx.gob.sat.cfd.x2.ComprobanteDocument;

import org.apache.log4j.Logger;

public class XmlFileTask implements Callable<CFDReceived> {
	private File xmlFile;
		
	private final static Logger logger = Logger.getLogger(XmlFileTask.class);
	
	/**
	 * Constructor
	 * @param xmlFile
	 */
	public XmlFileTask(File xmlFile) {
		this.xmlFile = xmlFile;
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public CFDReceived call() throws Exception {
		ComprobanteDocument doc = ComprobanteDocument.Factory.parse(xmlFile);
		
		CFDReceived cfd = new CFDReceived();
		// Reception time is when this task runs, not the file's timestamp.
		cfd.setDateOfReception(new Date());
		cfd.setDateOfRemission(doc.getComprobante().getFecha().getTime());
		// A folio that is absent or not numeric makes parseLong throw NumberFormatException,
		// failing the task.
		cfd.setFolio(Long.parseLong(doc.getComprobante().getFolio()));
		cfd.setPhysicalName(doc.getComprobante().getEmisor().getNombre());
		cfd.setTaxIDEmisor(doc.getComprobante().getEmisor().getRfc());
		cfd.setTotal(doc.getComprobante().getTotal().doubleValue());
		cfd.setApprobationYear(doc.getComprobante().getAnoAprobacion());
		cfd.setSerie(doc.getComprobante().getSerie());
		cfd.setCertificateNumber(doc.getComprobante().getNoCertificado());
		cfd.setApprobationNumber(doc.getComprobante().getNoAprobacion().longValue());
		cfd.setPath(xmlFile.getAbsolutePath());
		cfd.setFileLength(xmlFile.length());
	
		logger.debug(cfd.getTaxIDEmisor());
		logger.debug(cfd.getDateOfRemission());
		logger.debug(cfd.getSerie());
		logger.debug(cfd.getFolio());
		logger.debug(cfd.getPath());
		// Integer division truncates, so a 1500-byte file logs as 1 Kb and anything under 1024
		// bytes as 0 Kb.
		logger.debug(new StringBuilder(String.valueOf(cfd.getFileLength() / 1024)).append(" Kb").toString());
		
		return cfd;
	}

}
