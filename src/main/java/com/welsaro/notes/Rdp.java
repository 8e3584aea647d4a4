package com.welsaro.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.net.URLEncoder;

final class Rdp {
  static String uri(String address, int port, String username) {
    // The address allows only hex digits, colons and dots, so IPv4 and IPv6 literals pass but
    // hostnames do not; an empty username passes.
    if (address == null
        || !address.matches("[0-9a-fA-F:.]{2,64}")
        || port < 1
        || port > 65535
        || username == null
        || username.length() > 120
        || username.matches("(?s).*[\\p{Cntrl}].*"))
      throw new IllegalArgumentException("RDP地址、端口或用户名无效");
    // IPv6 addresses need brackets before the port
    String target = (address.contains(":") ? "[" + address + "]" : address) + ":" + port;
    try {
      return "rdp://full%20address="
          + URLEncoder.encode("s:" + target, "UTF-8").replace("+", "%20")
          + "&username="
          + URLEncoder.encode("s:" + username, "UTF-8").replace("+", "%20");
    } catch (Exception e) {
      throw new IllegalArgumentException("RDP参数无效");
    }
  }

  static void open(Activity activity, String address, int port, String username) {
    // On invalid input, uri's message is shown in a dialog and no activity starts.
    try {
      uri(address, port, username);
    } catch (IllegalArgumentException e) {
      new AlertDialog.Builder(activity).setMessage(e.getMessage()).setPositiveButton("知道了", null).show();
      return;
    }
    activity.startActivity(
        new Intent(activity, RdpActivity.class)
            .putExtra("host", address)
            .putExtra("port", port)
            .putExtra("username", username));
  }
}
