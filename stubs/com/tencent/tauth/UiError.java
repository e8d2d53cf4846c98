// Stand-in for the Tencent QQ open SDK (com.tencent.tauth), which no package registry reachable
// here serves. The app's callers only use it as a type, so it has no members.
package com.tencent.tauth;

public class UiError {
}
