// Stand-in for Fresco's controller builder: this module only hands it on to ReactImageView.
package com.facebook.drawee.controller

abstract class AbstractDraweeControllerBuilder<BUILDER, REQUEST, IMAGE, INFO>
