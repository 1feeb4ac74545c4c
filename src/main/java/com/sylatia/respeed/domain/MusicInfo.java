package com.sylatia.respeed.domain;

/**
 * A track from the media store. duration is in milliseconds and size in bytes; isFavo is true
 * when the track's id is kept in the "favo" preferences.
 */
public class MusicInfo {
	private long id;
	private String name;
	private String singer;
	private String album;
	private int duration;
	private long size;
	private String path;
	private boolean isFavo;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean getIsFavo() {
		return isFavo;
	}

	public void setIsFavo(boolean isFavo) {
		this.isFavo = isFavo;
	}
}
