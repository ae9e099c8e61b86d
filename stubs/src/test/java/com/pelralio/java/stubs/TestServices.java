package com.pelralio.java.stubs;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * For the modules' tests: one results service stand-in per test JVM, with a paid account (set
 * here, in test code only), and the library's settings pointed at it.
 */
public final class TestServices {

    public static final String CLIENT_ID = "test-client";
    public static final String CLIENT_SECRET = "test-secret";
    public static final String TENANT = "tenant-test";
    public static final String PROJECT = "Test Project";
    public static final String PAID_ACCOUNTS = "[{\"client_id\":\"" + CLIENT_ID + "\",\"client_secret\":\"" + CLIENT_SECRET
            + "\",\"organization_id\":\"" + TENANT + "\",\"testcase_plan_count\":1000,\"testcase_current_count\":10,"
            + "\"projects\":[{\"name\":\"" + PROJECT + "\",\"id\":\"p-1\"}]}]";

    private static ResultsServiceStub results;
    private static File dataDir;
    private static AppiumStub appium;

    private TestServices() {
    }

    /**
     * Started once; every call sets the settings again, so a test starts from a known state.
     */
    public static synchronized ResultsServiceStub results() throws Exception {
        if (results == null) {
            dataDir = Files.createTempDirectory("stub-data").toFile();
            results = new ResultsServiceStub(0, dataDir, PAID_ACCOUNTS);
            results.start();
        }
        String base = "http://localhost:" + results.port();
        System.clearProperty("pelralio.reporting.enabled");
        System.setProperty("pelralio.projectName", PROJECT);
        System.setProperty("pelralio.teamName", "Test Team");
        System.setProperty("pelralio.environment", "test");
        System.setProperty("pelralio.suiteName", "Suite");
        System.setProperty("pelralio.moduleName", "Module");
        System.setProperty("pelralio.client_id", CLIENT_ID);
        System.setProperty("pelralio.client_secret", CLIENT_SECRET);
        System.setProperty("pelralio.auth.url", base);
        System.setProperty("pelralio.baseUrlProjPlanDetail", base);
        System.setProperty("pelralio.apiPathProjPlanDetail", ResultsServiceStub.PLAN_DETAIL_PATH);
        System.setProperty("pelralio.resultsApiUrl", base + "/v3/resultsSummary");
        System.setProperty("pelralio.presignedUrlApiBaseUrl", base + "/presigned/");
        System.setProperty("pelralio.localBrowser", "chrome");
        System.setProperty("pelralio.browser", "chrome");
        System.setProperty("pelralio.seleniumVersion", "3.141.59");
        return results;
    }

    public static synchronized AppiumStub appium() throws Exception {
        if (appium == null) {
            appium = new AppiumStub(0);
            appium.start();
        }
        return appium;
    }

    /**
     * The uploaded file under tenant, build and session.
     */
    public static File upload(String buildId, String sessionId, String fileName) {
        return new File(new File(new File(new File(dataDir, TENANT), buildId), sessionId), fileName);
    }

    public static File dataDir() {
        return dataDir;
    }

    /**
     * The summary of the run with this build id.
     */
    public static JsonObject summary(String buildId) {
        return results.summaries().stream().filter(s -> s.get("buildId").getAsString().equals(buildId)).findFirst().get();
    }

    /**
     * The results, as test name and status.
     */
    public static List<String> namesAndStatuses(List<JsonObject> results) {
        return results.stream().map(r -> r.get("testCaseName").getAsString() + "=" + r.get("testResult").getAsString())
                .collect(Collectors.toList());
    }
}
