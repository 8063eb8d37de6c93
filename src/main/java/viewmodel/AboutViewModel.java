package viewmodel;

import android.app.Application;
import android.content.pm.PackageManager;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.pelvador.igotugps.R;

/**
 * The about screen's texts: the app's version (from its package) and the copyright line.
 */
public class AboutViewModel extends AndroidViewModel {
    public final MutableLiveData<String> softwareVersion = new MutableLiveData<>();
    public final MutableLiveData<String> copyright = new MutableLiveData<>();

    public AboutViewModel(Application application) {
        super(application);
        String version;
        try {
            version = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        softwareVersion.setValue(application.getString(R.string.str_about_version, version));
        copyright.setValue(application.getString(R.string.str_about_copyright, application.getString(R.string.app_name)));
    }
}
