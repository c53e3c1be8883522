/*
 * Shows the stored printer settings from App in a form and, on Save, writes the address, port, dot
 * width and type back to App. It then hands the address to NetworkPrinter. The width spinner works
 * by position: each position indexes PRINTER_WIDTHS, and the type is stored as the type spinner's
 * position itself. onCreate must run first, because save reads the views it looks up.
 */
package com.selneno.netprintservice;

import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.printer.RangeInputFilter;
import printer.NetworkPrinter;

/**
 * The launcher: sets up the printer's address, paper width and type. Every screen sends the user
 * here when the printer is not set up or cannot print what was shared.
 */
public class PrintManager extends AppCompatActivity {

    /** Dot widths in the order of R.array.printer_width. */
    private static final int[] PRINTER_WIDTHS = {384, 576, 832, 336, 512, 720};

    private App app;
    private EditText ipView, portView;
    private Spinner widthView, typeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_manager);
        app = (App) getApplication();

        ipView = findViewById(R.id.etPrinterIp);
        portView = findViewById(R.id.etPrinterPort);
        // The filter keeps typed values within 0..65535, but an empty field can still reach save,
        // which handles it there.
        portView.setFilters(new InputFilter[]{new RangeInputFilter(0, 65535)});
        widthView = findViewById(R.id.spPrinterWidth);
        typeView = findViewById(R.id.spPrinterType);

        ipView.setText(app.getPrinterIp());
        portView.setText(String.valueOf(app.getPrinterPort()));
        // Picks the spinner entry whose dot width equals the stored size. If no entry matches, the
        // spinner keeps its default selection, and saving then stores that entry's width.
        for (int i = 0; i < PRINTER_WIDTHS.length; i++) {
            if (PRINTER_WIDTHS[i] == app.getPrinterSize()) {
                widthView.setSelection(i);
            }
        }
        // The stored type is used directly as the spinner position, so it has to lie within the
        // spinner's entries.
        typeView.setSelection(app.getPrinterType());
        findViewById(R.id.btnSave).setOnClickListener(v -> save());
    }

    private void save() {
        String ip = ipView.getText().toString().trim();
        String port = portView.getText().toString();
        app.setPrinterIp(ip);
        // A cleared port field keeps the previously stored port instead of failing to parse an
        // empty string.
        app.setPrinterPort(port.isEmpty() ? app.getPrinterPort() : Integer.parseInt(port));
        // The selected position indexes PRINTER_WIDTHS, so that array must list widths in the same
        // order as the spinner's entries.
        app.setPrinterSize(PRINTER_WIDTHS[widthView.getSelectedItemPosition()]);
        app.setPrinterType(typeView.getSelectedItemPosition());

        NetworkPrinter printer = NetworkPrinter.INSTANCE;
        // init runs before saveAddress. The port passed is read back from App, so it is the value
        // stored just above, or the old one when the field was empty.
        printer.init(this);
        // The toast appears only when saveAddress reports success; otherwise the settings are
        // still stored in App, but nothing is shown.
        if (printer.saveAddress(ip, app.getPrinterPort())) {
            Toast.makeText(this, R.string.printer_saved, Toast.LENGTH_SHORT).show();
        }
    }
}
