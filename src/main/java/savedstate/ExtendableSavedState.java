/*
 * Saved view state that carries a map from string keys to Bundles alongside the parent state. The
 * map is written to a Parcel as a count, an array of keys and an array of Bundles in the same
 * index order, and it is rebuilt pair by pair when read.
 */
package savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public final class ExtendableSavedState extends AbsSavedState {
	public static final Parcelable.Creator<ExtendableSavedState> CREATOR = 
			new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
		@Override
		public ExtendableSavedState createFromParcel(Parcel in) {
			return new ExtendableSavedState(in, null);
		}
		@Override
		public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
			return new ExtendableSavedState(in, loader);
		}
		@Override
		public ExtendableSavedState[] newArray(int size) {
			return new ExtendableSavedState[size];
		}
	};
	
	public final SimpleArrayMap<String, Bundle> states;
	
	public ExtendableSavedState(Parcel source, ClassLoader loader) {
		// The parent constructor reads the superclass state first, matching the writeParcelable
		// call in writeToParcel.
		super(source, loader);
		final int size = source.readInt();
		final String[] keys = new String[size];
		final Bundle[] values = new Bundle[size];
		source.readStringArray(keys);
		source.readTypedArray(values, Bundle.CREATOR);
		states = new SimpleArrayMap<String, Bundle>(size);
		for (int i = 0; i < size; ++i) {
			// Keys and values are matched by index, so entry i of each array forms one pair.
			states.put(keys[i], values[i]);
		}
	}	
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(getSuperState(), flags);
		final int size = states.size();
		final String[] keys = new String[size];
		final Bundle[] values = new Bundle[size];
		for (int i = 0; i < size; ++i) {
			keys[i] = states.keyAt(i);
			values[i] = states.valueAt(i);
		}
		dest.writeInt(size);
		dest.writeStringArray(keys);
		dest.writeTypedArray(values, 0);
	}

	public ExtendableSavedState() {
		super(EMPTY_STATE);
		throw null;
	}
	
	@Override
	public String toString() {
		return "ExtendableSavedState{"
			+ Integer.toHexString(System.identityHashCode(this))
			+ " states=" + states + "}";
	}

}
