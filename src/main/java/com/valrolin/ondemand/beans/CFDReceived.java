/*
 * Plain mutable holder for the values taken from one received CFD XML file. Nothing is validated
 * or computed: each field keeps its Java default (null for dates and strings, 0 for numbers) until
 * its setter is called. Several fields can only be set, because the class exposes no getter for
 * them.
 */
package com.valrolin.ondemand.beans;

import java.util.Date;

/**
 * Datos de un CFD recibido, leidos de su XML para el indice.
 */
public class CFDReceived {

	private Date dateOfReception;
	private Date dateOfRemission;
	/**
	 * A primitive, so a folio that was never set reads as 0 rather than null.
	 */
	private long folio;
	private String physicalName;
	private String taxIDEmisor;
	private double total;
	private int approbationYear;
	private String serie;
	private String certificateNumber;
	private long approbationNumber;
	private String path;
	/**
	 * A long, so the value is not capped at the int range.
	 */
	private long fileLength;

	public void setDateOfReception(Date dateOfReception) {
		this.dateOfReception = dateOfReception;
	}

	public Date getDateOfRemission() {
		return dateOfRemission;
	}

	public void setDateOfRemission(Date dateOfRemission) {
		this.dateOfRemission = dateOfRemission;
	}

	public long getFolio() {
		return folio;
	}

	public void setFolio(long folio) {
		this.folio = folio;
	}

	public void setPhysicalName(String physicalName) {
		this.physicalName = physicalName;
	}

	public String getTaxIDEmisor() {
		return taxIDEmisor;
	}

	public void setTaxIDEmisor(String taxIDEmisor) {
		this.taxIDEmisor = taxIDEmisor;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public void setApprobationYear(int approbationYear) {
		this.approbationYear = approbationYear;
	}

	public String getSerie() {
		return serie;
	}

	public void setSerie(String serie) {
		this.serie = serie;
	}

	public void setCertificateNumber(String certificateNumber) {
		this.certificateNumber = certificateNumber;
	}

	public void setApprobationNumber(long approbationNumber) {
		this.approbationNumber = approbationNumber;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}
}
