/*
 * Holds a location entry with an id, a name, coordinates and a mutable distance, and can travel
 * either through Java serialization or as an Android Parcelable. Because the LatLng field is
 * transient, writeObject and readObject carry it separately as a two-element double array after
 * the default fields. The Parcel path writes the fields in a fixed order, and the private Parcel
 * constructor reads them back in that same order.
 */
package evnedor.android.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Portaria implements Serializable, Parcelable {

    private long id;
    private String nome;
    private transient LatLng location;
    private int distancia;

    public Portaria() {
    }

    public Portaria(long id, String nome, LatLng location) {
        this.id = id;
        this.nome = nome;
        this.location = location;
        // The value -1 marks a distance that has not been set yet. The no-argument constructor
        // leaves it at 0 instead.
        distancia = -1;
    }

    public long getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public LatLng getLocation() {
        return location;
    }

    public int getDistancia() {
        return distancia;
    }

    public void setDistancia(int distancia) {
        this.distancia = distancia;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // A null location is written as a null array, which readObject turns back into null.
        // Otherwise index 0 holds the latitude and index 1 the longitude.
        out.writeObject(location != null ? new double[]{location.latitude, location.longitude} : null);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        double[] latLng = (double[]) in.readObject();
        location = latLng != null ? new LatLng(latLng[0], latLng[1]) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(nome);
        dest.writeParcelable(location, flags);
        dest.writeInt(distancia);
    }

    public static final Creator<Portaria> CREATOR = new Creator<Portaria>() {
        @Override
        public Portaria createFromParcel(Parcel source) {
            return new Portaria(source);
        }

        @Override
        public Portaria[] newArray(int size) {
            return new Portaria[size];
        }
    };

    /**
     * The read order must match writeToParcel exactly: long, string, parcelable, then int. Any
     * mismatch shifts every later field.
     */
    private Portaria(Parcel source) {
        id = source.readLong();
        nome = source.readString();
        location = source.readParcelable(Portaria.class.getClassLoader());
        distancia = source.readInt();
    }
}
