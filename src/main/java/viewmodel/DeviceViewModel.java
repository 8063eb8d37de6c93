package viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * The no-devices screen's view model; the screen keeps no state in it.
 */
public class DeviceViewModel extends ViewModel {
}
