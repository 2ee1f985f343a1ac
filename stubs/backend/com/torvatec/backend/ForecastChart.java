/*
 * Stand-in for the app's backend (test use only): draws the availability forecast of stations for
 * one weekday as a PNG bar chart (one bar per hour) from the occupancy profiles in
 * data/occupancy.json.
 */
package com.torvatec.backend;

import com.torvatec.backend.BackendData.Station;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class ForecastChart {

    private static final Color FREE = new Color(0x2E7D32);
    private static final Color BUSY = new Color(0xF9A825);
    private static final Color FULL = new Color(0xC62828);
    private static final Color AXIS = new Color(0x616161);

    private ForecastChart() {
    }

    /**
     * The mean occupancy (percent) per hour of the given stations on the given day (0 is Sunday,
     * 6 is Saturday).
     */
    static double[] occupancy(BackendData data, List<Station> stations, int dayOfWeek) {
        String day = dayOfWeek == 0 ? "sunday" : dayOfWeek == 6 ? "saturday" : "weekday";
        double[] mean = new double[24];
        int profiles = 0;
        for (Station station : stations) {
            Map<String, double[]> profile = data.occupancy.get(station.occupancy);
            if (profile != null && profile.get(day) != null) {
                double[] hours = profile.get(day);
                for (int h = 0; h < 24; h++) {
                    mean[h] += hours[h];
                }
                profiles++;
            }
        }
        for (int h = 0; h < 24 && profiles > 0; h++) {
            mean[h] /= profiles;
        }
        return mean;
    }

    /** The chart of the hourly percentages as PNG bytes of the given size. */
    static byte[] png(double[] hourly, int width, int height) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            int fontSize = Math.max(8, height / 14);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, fontSize));
            int left = 4;
            int bottom = height - fontSize - 6;
            int top = 4;
            float slot = (width - 2f * left) / hourly.length;
            for (int h = 0; h < hourly.length; h++) {
                double share = Math.max(0, Math.min(100, hourly[h])) / 100;
                int barHeight = (int) Math.round(share * (bottom - top));
                int x = Math.round(left + h * slot + slot * 0.15f);
                g.setColor(share < 0.5 ? FREE : share < 0.8 ? BUSY : FULL);
                g.fillRect(x, bottom - barHeight, Math.max(1, Math.round(slot * 0.7f)), barHeight);
                if (h % 3 == 0) {
                    g.setColor(AXIS);
                    g.drawString(String.valueOf(h), x, height - 4);
                }
            }
            g.setColor(AXIS);
            g.setStroke(new BasicStroke(1));
            g.drawLine(left, bottom, width - left, bottom);
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
