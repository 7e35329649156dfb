// window.print() shows the document in the native preview, where it can be printed or saved.
window.print = function () {
  window.WhiteCorePlatform.previewHtml(document.documentElement.outerHTML, document.title);
};
