/*
 * Manages prescription image rows. It adds lookups by prescription and a delete that also removes
 * the image file, and it notifies observers on the image URI after each successful create, update
 * or delete.
 */
package ru.alvelia.android.db;

import android.content.Context;
import android.net.Uri;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;

import ru.alvelia.android.model.PrescriptionImage;

public class PrescriptionImageManager extends EntityManager<PrescriptionImage> {

	public PrescriptionImageManager(Context ctx) {
		super(PrescriptionImage.class, ctx);
	}

	public Select<PrescriptionImage> selectWherePrescrId(long id) {
		return select()
			.where("prescription_id", Is.EQUAL, id);
	}
	
	/**
	 * The row is read first because the file is removed through the entity, before the row itself
	 * is deleted. The file deletion happens whatever delete later returns.
	 */
	public boolean deleteWithImageFile(long id) {
		read(id).deleteImageFile();
		return delete(id);
	}
	
	/**
	 * Stops counting at the first image found.
	 */
	public boolean isPrescriptionHasImages(long prescription_id) {
		return select().where("prescription_id", Is.EQUAL, prescription_id).limit(1).count() > 0;
	}

	public static Uri getNotificationUri() {
		return Uri.parse("sqlite://ru.alvelia.android.database/"
				+ PrescriptionImage.class.getSimpleName());		
	}
	
	public void notifyDBChange() {
		getContext().getContentResolver().notifyChange(getNotificationUri(), null);
	}

	@Override
	public boolean create(PrescriptionImage item) {
		boolean r = super.create(item);
		if (r) {
			notifyDBChange();
		}
		return r;
	}
	
	@Override
	public boolean update(PrescriptionImage item) {
		boolean r = super.update(item);
		if (r) {
			notifyDBChange();
		}
		return r;
	}
	
	@Override
	public boolean delete(long id) {
		boolean r = super.delete(id);
		if (r) {
			notifyDBChange();
		}
		return r;
	}

}
