package rhpa.SkinAge;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity: SurfView full screen with the ImageView it draws into laid over it;
 * SurfView's own surface callbacks open the camera and start everything.
 */
public class SkinAgeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        SurfView surfView = findViewById(R.id.surfview);
        surfView.mActivity = this;
        surfView.setTargetImageView(findViewById(R.id.target));
        if (getResources().getConfiguration().locale.getLanguage().equals("ko")) surfView.language = 1;
    }
}
