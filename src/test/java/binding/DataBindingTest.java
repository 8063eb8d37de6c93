package binding;

import static org.junit.Assert.assertSame;

import android.view.LayoutInflater;

import androidx.databinding.DataBindingUtil;

import com.pelvador.igotugps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBindingTest {

    // The wizard's scan step inflates its layout by id through DataBinderMapperImpl; each field the
    // screen reads must be the view of the layout with the id the binding numbers for it.
    @Test
    public void scanStepBindsItsViewsById() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        DeviceDetailBaseBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_scan_wizard_scan, null, false);

        assertSame(binding.getRoot().findViewById(R.id.recycleViewDeviceList), binding.recyclerView);
        assertSame(binding.getRoot().findViewById(R.id.btn_action), binding.actionButton);
        assertSame(binding.getRoot().findViewById(R.id.empty_view), binding.emptyText);
        assertSame(binding.getRoot().findViewById(R.id.progressBar), binding.progressBar);
        assertSame(binding.getRoot().findViewById(R.id.text_title), binding.titleText);
    }
}
