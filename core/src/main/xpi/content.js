// Runs in every page before the page's own scripts and puts the collector into the page itself,
// where WebDriver's scripts reach it: window.DigyConsoleLogCollector_logs.pump() returns the console
// messages since the last pump, as {timestamp, level, message}, and clears them.
function digyConsoleLogCollector() {
  if (window.DigyConsoleLogCollector_logs) {
    return;
  }
  var logs = [];
  ['log', 'info', 'warn', 'error', 'debug'].forEach(function (level) {
    var original = console[level];
    console[level] = function () {
      logs.push({
        timestamp: String(Date.now()),
        level: level.toUpperCase(),
        message: Array.prototype.map.call(arguments, String).join(' ')
      });
      return original.apply(console, arguments);
    };
  });
  window.DigyConsoleLogCollector_logs = {
    pump: function () {
      return logs.splice(0, logs.length);
    }
  };
}

var digyScript = document.createElement('script');
digyScript.textContent = '(' + digyConsoleLogCollector.toString() + ')();';
(document.head || document.documentElement).appendChild(digyScript);
digyScript.remove();
