/*
 * Picks one text-to-speech voice from a list of candidates. Only installed English voices are
 * kept, and network voices are kept only when allowed. A chosen name is then looked up exactly.
 * Without a name, the list is narrowed to the accent mode's country when possible and sorted
 * for the best voice.
 */
package one.aftert.cixu.preview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class VoicePolicy {
    private VoicePolicy() {}

    public static final class Candidate {
        public final String name, language, country;
        public final int quality, latency;
        public final boolean network, installed;

        public Candidate(String name, String language, String country, int quality, int latency,
                  boolean network, boolean installed) {
            this.name = name;
            this.language = language;
            this.country = country;
            this.quality = quality;
            this.latency = latency;
            this.network = network;
            this.installed = installed;
        }
    }

    public static Candidate choose(List<Candidate> voices, String mode, String selectedName,
                            boolean includeNetwork) {
        ArrayList<Candidate> usable = new ArrayList<>();
        for (Candidate voice : voices) {
            // Both the two-letter and three-letter English codes are accepted.
            boolean english = "en".equals(voice.language) || "eng".equals(voice.language);
            if (english && voice.installed && (!voice.network || includeNetwork)) usable.add(voice);
        }
        if (selectedName != null && !selectedName.isEmpty()) {
            for (Candidate voice : usable) if (voice.name.equals(selectedName)) return voice;
            // A named voice that was filtered out gives null rather than falling back to another
            // voice.
            return null;
        }
        // Only the exact tags "en-GB" and "en-US" set a country; any other tag leaves it empty, so
        // no narrowing happens.
        String country = "en-GB".equals(mode) ? "GB" : "en-US".equals(mode) ? "US" : "";
        ArrayList<Candidate> matchingCountry = new ArrayList<>();
        for (Candidate voice : usable) if (voice.country.equals(country)) matchingCountry.add(voice);
        // If no usable voice matches the country, the full usable list is kept.
        if (!country.isEmpty() && !matchingCountry.isEmpty()) usable = matchingCountry;
        // Higher quality comes first, then local before network because false sorts first, then
        // lower latency, then name. With equal quality 400, a local voice at latency 200 beats a
        // network voice at latency 100.
        usable.sort(Comparator.comparingInt((Candidate voice) -> -voice.quality)
                .thenComparing(v -> v.network).thenComparingInt(v -> v.latency).thenComparing(v -> v.name));
        return usable.isEmpty() ? null : usable.get(0);
    }
}
