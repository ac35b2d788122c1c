/*
 * Holds the rating sheet's settings in four groups: title, star settings, submit text, and one
 * content config per star count with its tags and input rules. parseJSON fills them with the opt
 * getters, so a missing key reads as 0, false or an empty string, except defaultStar, which falls
 * back to 5. defaultEvaluationSystem writes the built-in settings as JSON and runs them through
 * the same parser, so both sources are read the same way. Callers use the getters and pick the
 * content for a chosen star with getEvaluateContentConfigs.
 */
package com.t4f.aics.bean;

import android.content.Context;

import com.t4f.aics.utils.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rating sheet's config: title, stars, for each star count the tags and input rules, and the
 * submit button. The server sends one on connect; defaultEvaluationSystem builds the built-in one.
 */
public class EvaluationSystemBean {
    private final TitleConfig titleConfig = new TitleConfig();
    private final StarConfig starConfig = new StarConfig();
    private final SubmitConfig submitConfig = new SubmitConfig();
    /**
     * Empty by default, so getEvaluateContentConfigs returns null for every star when no contents
     * were sent.
     */
    private EvaluateContentConfigs[] contentConfigs = new EvaluateContentConfigs[0];

    public static EvaluationSystemBean parseJSON(JSONObject json) {
        EvaluationSystemBean bean = new EvaluationSystemBean();
        bean.titleConfig.title = json.optString("title");
        JSONObject star = json.optJSONObject("star");
        if (star != null) {
            // A star block without defaultStar still starts at 5, matching the field's default;
            // allowZeroStar stays false unless it is set.
            bean.starConfig.defaultStar = star.optInt("defaultStar", 5);
            bean.starConfig.allowZeroStar = star.optBoolean("allowZeroStar");
            bean.starConfig.oneStarRemark = star.optString("oneStarRemark");
            bean.starConfig.fiveStarRemark = star.optString("fiveStarRemark");
        }
        bean.submitConfig.submitBtnText = json.optString("submitBtnText");
        JSONArray contents = json.optJSONArray("contents");
        if (contents != null) {
            // Replaces the empty array, with entries in JSON order; getEvaluateContentConfigs
            // scans them in that order.
            bean.contentConfigs = new EvaluateContentConfigs[contents.length()];
            for (int i = 0; i < contents.length(); i++) {
                bean.contentConfigs[i] = EvaluateContentConfigs.parseJSON(contents.optJSONObject(i));
            }
        }
        return bean;
    }

    /**
     * The built-in config, from string resources: five stars by default; one to three stars ask for
     * a tag, four and five don't.
     */
    public static EvaluationSystemBean defaultEvaluationSystem(Context context) {
        try {
            JSONArray contents = new JSONArray();
            // Six entries are built, for 0 through 5 stars, so a zero score also has a config.
            for (int star = 0; star <= 5; star++) {
                // Stars 0 to 3 get the low tags with ids 10, 11 and 12, and must pick a tag; stars
                // 4 and 5 get the high tags with ids 20, 21 and 22. For example, "unhelpful" has
                // id 11.
                boolean low = star <= 3;
                JSONArray tags = new JSONArray();
                String[] names = low ? new String[]{"slow", "unhelpful", "unclear"} : new String[]{"fast", "helpful", "friendly"};
                for (int i = 0; i < names.length; i++) {
                    tags.put(new JSONObject().put("id", (low ? 10 : 20) + i)
                            .put("name", text(context, "t4f_aics_evaluate_tag_" + names[i])));
                }
                // Every star count allows up to 200 characters of optional input and shows the
                // tags along with their remark.
                contents.put(new JSONObject().put("star", star).put("inputLimit", 200)
                        .put("tagRemark", text(context, low ? "t4f_aics_evaluate_tag_remark_low" : "t4f_aics_evaluate_tag_remark_high"))
                        .put("showTagRemark", true).put("showTags", true).put("tags", tags)
                        .put("inputPrompt", text(context, "t4f_aics_evaluate_input_prompt"))
                        .put("showInput", true).put("requiredTag", low).put("requiredInput", false));
            }
            return parseJSON(new JSONObject().put("title", text(context, "t4f_aics_evaluate_title"))
                    .put("star", new JSONObject().put("defaultStar", 5).put("allowZeroStar", false)
                            .put("oneStarRemark", text(context, "t4f_aics_evaluate_worst"))
                            .put("fiveStarRemark", text(context, "t4f_aics_evaluate_best")))
                    .put("submitBtnText", text(context, "t4f_aics_evaluate_submit"))
                    .put("contents", contents));
        } catch (Exception e) {
            // Any exception while building, such as a JSONException from put, falls back to a bare
            // config: empty texts, a default of 5 stars, and no contents.
            return new EvaluationSystemBean();
        }
    }

    private static String text(Context context, String name) {
        return context.getString(ResourceUtil.getStringId(context, name));
    }

    public TitleConfig getTitleConfig() {
        return titleConfig;
    }

    public StarConfig getStarConfig() {
        return starConfig;
    }

    public SubmitConfig getSubmitConfig() {
        return submitConfig;
    }

    /** The config for that many stars, or null when there is none. */
    public EvaluateContentConfigs getEvaluateContentConfigs(int star) {
        // Returns the first match, so when two entries have the same star value the earlier one
        // wins.
        for (EvaluateContentConfigs config : contentConfigs) {
            if (config.star == star) {
                return config;
            }
        }
        return null;
    }

    public static class TitleConfig {
        private String title = "";

        public String getTitle() {
            return title;
        }
    }

    public static class StarConfig {
        /**
         * Stays 5 when the server omits the star block or its defaultStar.
         */
        private int defaultStar = 5;
        private boolean allowZeroStar;
        private String oneStarRemark = "";
        private String fiveStarRemark = "";

        public int getDefaultStar() {
            return defaultStar;
        }

        public boolean isAllowZeroStar() {
            return allowZeroStar;
        }

        public String getOneStarRemark() {
            return oneStarRemark;
        }

        public String getFiveStarRemark() {
            return fiveStarRemark;
        }
    }

    public static class SubmitConfig {
        private String submitBtnText = "";

        public String getSubmitBtnText() {
            return submitBtnText;
        }
    }

    public static class EvaluateContentConfigs {
        private int star;
        private int inputLimit;
        private String tagRemark = "";
        private boolean showTagRemark;
        private boolean showTags;
        private Tag[] tags = new Tag[0];
        private String inputPrompt = "";
        private boolean showInput;
        private boolean requiredTag;
        private boolean requiredInput;

        static EvaluateContentConfigs parseJSON(JSONObject json) {
            EvaluateContentConfigs config = new EvaluateContentConfigs();
            // A missing star reads as 0, which makes the entry the zero-star config. A missing
            // inputLimit reads as a limit of 0.
            config.star = json.optInt("star");
            config.inputLimit = json.optInt("inputLimit");
            config.tagRemark = json.optString("tagRemark");
            config.showTagRemark = json.optBoolean("showTagRemark");
            config.showTags = json.optBoolean("showTags");
            config.inputPrompt = json.optString("inputPrompt");
            config.showInput = json.optBoolean("showInput");
            config.requiredTag = json.optBoolean("requiredTag");
            config.requiredInput = json.optBoolean("requiredInput");
            JSONArray tags = json.optJSONArray("tags");
            if (tags != null) {
                config.tags = new Tag[tags.length()];
                for (int i = 0; i < tags.length(); i++) {
                    // A missing id gives 0 and a missing name an empty string.
                    config.tags[i] = new Tag(tags.optJSONObject(i).optInt("id"), tags.optJSONObject(i).optString("name"));
                }
            }
            return config;
        }

        public int getInputLimit() {
            return inputLimit;
        }

        public String getTagRemark() {
            return tagRemark;
        }

        public boolean isShowTagRemark() {
            return showTagRemark;
        }

        public boolean isShowTags() {
            return showTags;
        }

        public Tag[] getTags() {
            return tags;
        }

        public String getInputPrompt() {
            return inputPrompt;
        }

        public boolean isShowInput() {
            return showInput;
        }

        public boolean isRequiredTag() {
            return requiredTag;
        }

        public boolean isRequiredInput() {
            return requiredInput;
        }
    }

    public static class Tag {
        private final int tagId;
        private final String tagName;

        /**
         * Package-private, so tags are made only by parsing within this package.
         */
        Tag(int tagId, String tagName) {
            this.tagId = tagId;
            this.tagName = tagName;
        }

        public int getTagId() {
            return tagId;
        }

        public String getTagName() {
            return tagName;
        }
    }
}
