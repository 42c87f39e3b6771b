// Stand-in for the AMap search SDK (com.amap.api.services): internal to the stand-in, not SDK API.
// Loads the small place list amap/places.tsv from the class path (regions: province, city,
// district with their centres; points of interest with address and, for areas, a radius) and
// answers the look-ups PoiSearch and GeocodeSearch make.
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PlaceData {
    private static final String RESOURCE = "/amap/places.tsv";
    private static PlaceData instance;

    public static final class Region {
        public final String adcode;
        public final String citycode;
        public final String province;
        public final String city;
        /** Empty for the row of a whole city. */
        public final String district;
        public final String pinyin;
        public final double latitude;
        public final double longitude;

        Region(String[] f) {
            adcode = f[1];
            citycode = f[2];
            province = f[3];
            city = f[4];
            district = f[5];
            pinyin = f[6];
            latitude = Double.parseDouble(f[7]);
            longitude = Double.parseDouble(f[8]);
        }

        /** Municipalities (Beijing, Shanghai, Tianjin, Chongqing) are their own province. */
        public boolean isMunicipality() {
            return province.equals(city);
        }

        /** Whether a city given as name, pinyin, city code or adcode names this region's city. */
        boolean cityMatches(String key) {
            if (key.equals(citycode) || key.equalsIgnoreCase(pinyin) || key.equals(city)) {
                return true;
            }
            if (city.endsWith("市") && key.equals(city.substring(0, city.length() - 1))) {
                return true;
            }
            return key.length() == 6 && key.matches("\\d{6}") && cityPrefix(key).equals(cityPrefix(adcode));
        }

        /** The part of an adcode that names the city: 2 digits for a municipality, else 4. */
        private String cityPrefix(String code) {
            return isMunicipality() ? code.substring(0, 2) : code.substring(0, 4);
        }
    }

    public static final class Place {
        public final String id;
        public final String name;
        public final String type;
        public final double latitude;
        public final double longitude;
        public final String address;
        /** For an area of interest, its radius in metres; 0 for a point. */
        public final double areaRadius;
        public final Region region;

        Place(String[] f, Region region) {
            id = f[1];
            name = f[3];
            type = f[4];
            latitude = Double.parseDouble(f[5]);
            longitude = Double.parseDouble(f[6]);
            address = f[7];
            areaRadius = Double.parseDouble(f[8]);
            this.region = region;
        }

        public PoiItem toPoiItem() {
            PoiItem item = new PoiItem(id, new LatLonPoint(latitude, longitude), name, address);
            item.cityName = region.city;
            return item;
        }

        String searchText() {
            return name + " " + type + " " + address + " " + region.district + " " + region.city;
        }
    }

    private final List<Region> regions = new ArrayList<Region>();
    private final List<Place> places = new ArrayList<Place>();

    public static synchronized PlaceData get() {
        if (instance == null) {
            instance = new PlaceData();
            instance.load();
        }
        return instance;
    }

    private void load() {
        InputStream in = PlaceData.class.getResourceAsStream(RESOURCE);
        if (in == null) {
            throw new IllegalStateException(RESOURCE + " is not on the class path");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                if ("R".equals(f[0])) {
                    regions.add(new Region(f));
                } else if ("P".equals(f[0])) {
                    Region region = regionByAdcode(f[2]);
                    if (region == null) {
                        throw new IllegalStateException("unknown adcode " + f[2] + " in " + RESOURCE);
                    }
                    places.add(new Place(f, region));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        }
    }

    private Region regionByAdcode(String adcode) {
        for (Region region : regions) {
            if (region.adcode.equals(adcode)) {
                return region;
            }
        }
        return null;
    }

    /**
     * Places whose name, type, address, district or city contain every word of the keyword and
     * whose type contains the category (when given). With a city, places in that city come first;
     * names containing the whole keyword come before other matches.
     */
    public List<Place> search(String keyword, String category, String city) {
        String[] words = keyword == null ? new String[0] : keyword.trim().split("\\s+");
        String cityKey = city == null ? "" : city.trim();
        List<Place> inCityByName = new ArrayList<Place>();
        List<Place> inCity = new ArrayList<Place>();
        List<Place> elsewhereByName = new ArrayList<Place>();
        List<Place> elsewhere = new ArrayList<Place>();
        for (Place place : places) {
            if (category != null && !category.isEmpty() && !place.type.contains(category)) {
                continue;
            }
            String text = place.searchText().toLowerCase();
            boolean all = true;
            for (String word : words) {
                if (!word.isEmpty() && !text.contains(word.toLowerCase())) {
                    all = false;
                    break;
                }
            }
            if (!all) {
                continue;
            }
            boolean byName = keyword != null && place.name.contains(keyword.trim());
            boolean here = !cityKey.isEmpty() && place.region.cityMatches(cityKey);
            if (here) {
                (byName ? inCityByName : inCity).add(place);
            } else {
                (byName ? elsewhereByName : elsewhere).add(place);
            }
        }
        List<Place> result = new ArrayList<Place>(inCityByName);
        result.addAll(inCity);
        result.addAll(elsewhereByName);
        result.addAll(elsewhere);
        return result;
    }

    /** The nearest district centre within maxMetres, else the nearest city centre within maxMetres * 2.5, else null. */
    public Region regionAt(double latitude, double longitude, double maxMetres) {
        Region bestDistrict = null;
        Region bestCity = null;
        double districtDistance = Double.MAX_VALUE;
        double cityDistance = Double.MAX_VALUE;
        for (Region region : regions) {
            double d = distance(latitude, longitude, region.latitude, region.longitude);
            if (region.district.isEmpty()) {
                if (d < cityDistance) {
                    cityDistance = d;
                    bestCity = region;
                }
            } else if (d < districtDistance) {
                districtDistance = d;
                bestDistrict = region;
            }
        }
        if (bestDistrict != null && districtDistance <= maxMetres) {
            return bestDistrict;
        }
        if (bestCity != null && cityDistance <= maxMetres * 2.5) {
            return bestCity;
        }
        return null;
    }

    /** Areas of interest that contain the point, smallest first. */
    public List<Place> areasAt(double latitude, double longitude) {
        List<Place> result = new ArrayList<Place>();
        for (Place place : places) {
            if (place.areaRadius > 0
                    && distance(latitude, longitude, place.latitude, place.longitude) <= place.areaRadius) {
                result.add(place);
            }
        }
        Collections.sort(result, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Double.compare(a.areaRadius, b.areaRadius);
            }
        });
        return result;
    }

    /** The nearest place within radius metres, or null. */
    public Place nearestPlace(double latitude, double longitude, double radius) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place place : places) {
            double d = distance(latitude, longitude, place.latitude, place.longitude);
            if (d <= radius && d < bestDistance) {
                bestDistance = d;
                best = place;
            }
        }
        return best;
    }

    /** Haversine distance in metres. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
