/* Replaces the QuickBlox SDK's stored file record. */
package com.quickblox.content.model;

public class QBFile {
	Integer id;
	String name, publicUrl;

	public QBFile(Integer id, String name, String publicUrl) {
		this.id = id;
		this.name = name;
		this.publicUrl = publicUrl;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPublicUrl() {
		return publicUrl;
	}
}
