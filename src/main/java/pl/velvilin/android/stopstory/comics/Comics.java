/*
 * Holds one comics in memory: its name, date, ordered frames, rotation and the filter shared by
 * every frame, with XML binding annotations for the persisted fields. Editing follows an order:
 * backup() snapshots frame effects, filter, rotation and name. After that, clearBackup() keeps the
 * edits (the save path), while restore() puts the snapshot back (the cancel path). The chosen
 * filter is stored by its type string and rebuilt into a Filter object that every frame
 * references.
 */
package pl.velvilin.android.stopstory.comics;

import android.util.Log;

import fr.norvavel.asoape.xml.binding.annotation.XmlAttribute;
import fr.norvavel.asoape.xml.binding.annotation.XmlElement;
import fr.norvavel.asoape.xml.binding.annotation.XmlRootElement;
import fr.norvavel.asoape.xml.binding.annotation.XmlType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@XmlRootElement(name = "comics")
@XmlType(propOrder = { "name", "date", "frames", "filterType", "rotation" })
public class Comics {

	@XmlAttribute(name = "name", nullable = false)
	private String name;

	@XmlAttribute(name = "date", nullable = false)
	private Date date;

	@XmlElement(cardinality = XmlElement.Cardinality.MANY)
	private List<Frame> frames;

	// Only filterType carries an XML annotation; the Filter object is rebuilt from it by
	// applyFilterType, and setFilter, clearFilter and restore keep the two in step.
	private Filter filter;
	private Filter filterBackup;
	@XmlElement(nullable = true)
	private String filterType;

	private String nameBackup;

	@XmlElement(nullable = false)
	private Rotation rotation;

	private int rotationBackup;

	// Has no XML annotation; a non-null value is what isLoaded uses to tell a comics loaded from a
	// file from a new one.
	private String directoryName;

	private boolean mBackup;

	public Comics() {
		frames = new ArrayList<Frame>();
		rotation = new Rotation();
	}

	// Frames are cloned, so edits to the copy do not touch the source frames' effect lists.
	// setFilterType rebuilds the filter and attaches it to the cloned frames. The directory name
	// and any backup are not copied.
	public Comics(Comics comics) {
		this();
		try {
			name = comics.name;
			date = comics.date;
			setRotation(comics.getRotation().getRotation());
			for (Frame f : comics.frames) {
				frames.add((Frame) f.clone());
			}
			setFilterType(comics.filterType);
		} catch (CloneNotSupportedException e) {
			Log.d("Frame", "Clone unsupported");
		}
	}

	public List<Frame> getFrames() {
		return frames;
	}

	public Frame getFrame(int position) {
		return frames.get(position);
	}

	public Frame getFrameById(int id) {
		for (Frame f : frames) {
			if (id == f.getId()) {
				return f;
			}
		}
		return null;
	}

	public void addFrame(Frame f) {
		frames.add(f);
	}

	public void addFrame(int location, Frame f) {
		frames.add(location, f);
	}

	public void removeFrame(Frame f) {
		frames.remove(f);
	}

	public void setFrames(List<Frame> newFrames) {
		/*
		 * Replace current frames, unless the same list is passed in
		 */
		if (frames != newFrames) {
			frames.clear();
			frames.addAll(newFrames);
		}
	}

	public boolean containsFrame(int id) {
		for (Frame f : frames) {
			if (id == f.getId())
				return true;
		}

		return false;
	}

	public int getFramesCount() {
		return frames.size();
	}

	/**
	 * Backup state before edit
	 */
	public void backup() {
		// Each frame appends clones of its current effects to its own backup list. The filter
		// object, the rotation value and the name are kept in fields here.
		mBackup = true;

		for (Frame f : frames) {
			f.backup();
		}

		// Backup settings
		filterBackup = filter;
		rotationBackup = rotation.getRotation();
		nameBackup = name;
	}

	/**
	 * Clear backup state (saved)
	 */
	public void clearBackup() {
		mBackup = false;

		for (Frame f : frames) {
			f.clearBackup();
		}

		// Erase
		filterBackup = null;
		rotationBackup = 0;
		nameBackup = null;
	}

	/**
	 * Restore state (canceled)
	 */
	public void restore() {
		mBackup = false;

		for (Frame f : frames) {
			f.restore();
		}

		// Reassign
		filter = filterBackup;
		filterBackup = null;
		if (filter != null) {
			filterType = filter.getType();
		}
		applyFilter();

		rotation.setRotation(rotationBackup);
		rotationBackup = 0;

		name = nameBackup;
		nameBackup = null;
	}

	/**
	 * @return <code>true</code> if comics is being edited
	 */
	public boolean isBackup() {
		return mBackup;
	}

	public void setFilter(Filter filter) {
		if (filter == null) {
			filter = new OriginalImageFilter();
		}

		this.filterType = filter.type;
		this.filter = filter;
		applyFilter();
	}

	public void clearFilter() {
		this.filterType = OriginalImageFilter.TYPE;
		this.filter = new OriginalImageFilter();
		applyFilter();
	}

	/**
	 * Apply filter to all frames
	 */
	public void applyFilter() {
		// Guarantees frames never get a null filter: missing filters fall back to the
		// original-image filter and its type.
		if (filter == null) {
			filterType = OriginalImageFilter.TYPE;
			filter = new OriginalImageFilter();
		}

		for (Frame f : frames) {
			f.setFilter(filter);
		}
	}

	public void applyFilterType() {
		filter = Filter.createFilter(filterType);
		applyFilter();
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
		applyFilterType();
	}

	public int getOverlayResource() {
		return filter != null ? filter.getOverlayResource() : 0;
	}

	public String getFilterType() {
		return this.filterType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Rotation getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation.setRotation(rotation);
	}

	public void setDirectoryName(String directoryName) {
		this.directoryName = directoryName;
	}

	public String getDirectoryName() {
		return directoryName;
	}

	/**
	 * @return <code>true</code> if comics has directory assigned. It must have
	 *         it in case of loading comics from a file.
	 */
	public boolean isLoaded() {
		return directoryName != null;
	}

	public void recycle() {
		// Rotation
		rotation.setRotation(0);

		// String
		date = null;
		directoryName = null;
		filterType = null;
		filter = null;
		name = null;

		for (int i = 0; i < frames.size(); i++) {
			frames.get(i).recycle();
		}

		frames.clear();
	}
}
