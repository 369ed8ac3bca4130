package com.bigkoo.pickerview.view;

import java.util.List;

// SKELETON (issue 8)
public class OptionsPickerView<T> {
    public void setNPicker(List<T> options1, List<T> options2, List<T> options3) {
    }

    public void setSelectOptions(int option1, int option2, int option3) {
    }

    public void show() {
    }
}
