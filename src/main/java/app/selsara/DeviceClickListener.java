package app.selsara;

/**
 * Click listener for list rows; it holds its fragment.
 */
public final class DeviceClickListener implements DeviceAdapter.OnItemClickListener {
    public final SelsaRaFragment owner;

    public DeviceClickListener(SelsaRaFragment selsaRaFragment) {
        this.owner = selsaRaFragment;

    }
}
