/*
 * Sends every click, whatever the view, to the owning export fragment's static showDatePicker.
 */
package app.device2;

import android.view.View;

/**
 * 내보내기 다이얼로그 날짜 선택 위젯 클릭 리스너.
 */
public final class ClickDelegateListener implements View.OnClickListener {

    public final ExportDataDialogFragment owner;

    public ClickDelegateListener(ExportDataDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        ExportDataDialogFragment.showDatePicker(this.owner);
    }
}
