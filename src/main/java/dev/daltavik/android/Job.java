package dev.daltavik.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One on-device preparation job, kept as a small JSON file (job.json) in the dump's work folder
 * ({@link DumpCheck#workOf}). The file outlives the process, so a job that stopped (paused,
 * failed, or cut off when the app died) can be continued from the step it reached.
 *
 * <p>States: "" (written but never started), "running", "paused", "failed", "done". A job file
 * that says "running" while no thread of this process runs it counts as stopped.
 */
final class Job {

    /** Kinds: a whole preparation, a shader-library update, a game-code update. */
    static final String PREPARE = "prepare", SHADERS = "shaders", CODE = "code";

    File file;
    String kind = PREPARE;
    String titleId = "", name = "", dump = "", pack = "";
    String state = "";
    /** The step names of this job, in the order they run. */
    final List<String> steps = new ArrayList<>();
    /** Index into {@link #steps} of the step running or next to run; steps.size() when done. */
    int at;
    long shadersDone, shadersTotal;
    /** Estimated seconds left for the shader step, or -1 while not known. */
    long eta = -1;
    String error = "", detail = "", log = "";
    long started, updated;

    Job(File file) {
        this.file = file;
    }

    /** The job file in a work folder. */
    static File fileOf(File work) {
        return new File(work, "job.json");
    }

    static Job read(File f) throws IOException {
        Job j = new Job(f);
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8));
            j.kind = o.optString("kind", PREPARE);
            j.titleId = o.optString("title_id");
            j.name = o.optString("name");
            j.dump = o.optString("dump");
            j.pack = o.optString("pack");
            j.state = o.optString("state");
            JSONArray s = o.optJSONArray("steps");
            if (s != null) for (int i = 0; i < s.length(); i++) j.steps.add(s.getString(i));
            j.at = Math.max(0, Math.min(o.optInt("at"), j.steps.size()));
            j.shadersDone = o.optLong("shaders_done");
            j.shadersTotal = o.optLong("shaders_total");
            j.eta = o.optLong("eta", -1);
            j.error = o.optString("error");
            j.detail = o.optString("detail");
            j.log = o.optString("log");
            j.started = o.optLong("started");
            j.updated = o.optLong("updated");
        } catch (JSONException e) {
            throw new IOException(f + ": not a job file: " + e.getMessage());
        }
        return j;
    }

    /** Writes the file whole through a temporary file, so a reader never sees half of it. */
    synchronized void write() throws IOException {
        updated = System.currentTimeMillis();
        JSONObject o = new JSONObject();
        try {
            o.put("kind", kind).put("title_id", titleId).put("name", name).put("dump", dump)
                    .put("pack", pack).put("state", state).put("steps", new JSONArray(steps))
                    .put("at", at).put("shaders_done", shadersDone)
                    .put("shaders_total", shadersTotal).put("eta", eta).put("error", error)
                    .put("detail", detail).put("log", log).put("started", started)
                    .put("updated", updated);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot make " + dir);
        File tmp = new File(dir, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(o.toString(1).getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        if (!tmp.renameTo(file)) throw new IOException("cannot write " + file);
    }

    String state() {
        return state;
    }

    /** The step running or next to run, or "" once all steps are done. */
    String currentStep() {
        return at < steps.size() ? steps.get(at) : "";
    }

    long shadersDone() {
        return shadersDone;
    }

    long shadersTotal() {
        return shadersTotal;
    }

    long shadersEta() {
        return eta;
    }

    /** "about 3 min left" style text for a number of seconds; empty while it is not known. */
    static String etaText(long seconds) {
        if (seconds < 0) return "";
        if (seconds < 60) return Tx.s(R.string.prepare_less_than_a_minute_left);
        long min = (seconds + 59) / 60;
        if (min < 120) return Tx.s(R.string.prepare_about_min_left, min);
        return Tx.s(R.string.prepare_about_h_min_left, min / 60, min % 60);
    }

    /** The name of a step as the user reads it. */
    static String stepName(String step) {
        switch (step) {
            case "scan": return Tx.s(R.string.prepare_reading_the_dump);
            case "rewrite": return Tx.s(R.string.prepare_rewriting_the_game_code);
            case "sample": return Tx.s(R.string.prepare_checking_the_shaders);
            case "shaders": return Tx.s(R.string.prepare_building_shaders);
            case "finish": return Tx.s(R.string.prepare_finishing_the_shader_library);
            default: return step;
        }
    }

    /**
     * Where the job stands: one line ("Stopped at step 2 of 4: Rewriting the game code"), or with
     * {@code steps} one line per step after it, each marked done, running, stopped or waiting.
     */
    String statusText(boolean steps) {
        String where = this.steps.isEmpty() ? ""
                : Tx.s(R.string.prepare_step_of, Math.min(at + 1, this.steps.size()),
                        this.steps.size(), stepName(at < this.steps.size() ? currentStep()
                                : this.steps.get(this.steps.size() - 1)));
        String head;
        switch (state) {
            case "running":
                // A job file left "running" by a process that ended has stopped.
                head = Tx.s(Ondevice.runs(file) ? R.string.prepare_running
                        : R.string.prepare_stopped_at, where);
                break;
            case "paused": head = Tx.s(R.string.prepare_paused_at, where); break;
            case "failed": head = Tx.s(R.string.prepare_stopped_with_an_error_at, where); break;
            case "done": head = Tx.s(R.string.prepare_prepared); break;
            default: head = Tx.s(R.string.prepare_not_started_yet);
        }
        if (!steps) return head;
        StringBuilder b = new StringBuilder(head);
        for (int i = 0; i < this.steps.size(); i++) {
            String mark = i < at || state.equals("done") ? "✓"
                    : i > at ? "·" : state.equals("running") && Ondevice.runs(file) ? "▶"
                    : state.equals("failed") ? "✗" : "II";
            b.append('\n').append(mark).append("  ").append(stepName(this.steps.get(i)));
            if (i == at && this.steps.get(i).equals("shaders") && shadersTotal > 0
                    && !state.equals("done"))
                b.append("  ").append(String.format(Locale.getDefault(), "%d/%d",
                        shadersDone, shadersTotal));
        }
        return b.toString();
    }

    /** What went wrong and where its log is, for a details box; empty when nothing did. */
    String errorDetail() {
        StringBuilder b = new StringBuilder();
        if (!error.isEmpty()) b.append(error);
        if (!detail.isEmpty()) b.append(b.length() > 0 ? "\n" : "").append(detail);
        if (!log.isEmpty()) b.append(b.length() > 0 ? "\n" : "").append("Log: ").append(log);
        return b.toString();
    }
}
