/*
 * One action-sheet button holding an id, a title and a colour code, and able to travel in a
 * Parcel. The title is never null after either constructor.
 */
package org.selrivo.items;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ActionSheet 的一个按钮
 * color: 0 灰色, 1 红色, 其他 黑色
 */
public class ActionItem implements Parcelable {
	public int Id = 0;
	public String title = "";
	public int color = 0;

	public ActionItem(int Id, String title, int color) {
		this.Id = Id;
		this.title = (title == null) ? "" : title;
		this.color = color;
	}

	/**
	 * Reads int, string, int in the same order writeToParcel writes them; the two methods must
	 * change together.
	 */
	private ActionItem(Parcel in) {
		this.Id = in.readInt();
		this.title = in.readString();
		this.color = in.readInt();
		if (this.title == null)
			this.title = "";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Id);
		dest.writeString(title);
		dest.writeInt(color);
	}

	public static final Parcelable.Creator<ActionItem> CREATOR = new Parcelable.Creator<ActionItem>() {
		public ActionItem createFromParcel(Parcel in) {
			return new ActionItem(in);
		}

		public ActionItem[] newArray(int size) {
			return new ActionItem[size];
		}
	};
}
